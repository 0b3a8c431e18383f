/*
 * Defines a two-method callback used by the proxy tests. It comes with a recording implementation
 * that keeps each call as an array of the method name followed by its arguments. It also has a
 * forwarding variant whose delegate can be set through a proxied call.
 */
package monterey.integration.noapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ExampleCallback {
    void a();
    
    void b(int i, String contents, List<?> list);
    
    static class RecordingExampleCallback implements ExampleCallback {
        /**
         * Kept in call order; CopyOnWriteArrayList lets calls from other threads be appended
         * without extra locking.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
        
        @Override
        public void a() {
            calls.add(new Object[] {"a"});
        }
        
        @Override
        public void b(int i, String contents, List<?> list) {
            calls.add(new Object[] {"b", i, contents, list});
        }
    }
    
    static interface ForwardingExampleCallback extends ExampleCallback {
        void setDelegate(ExampleCallback delegate);
    }
    
    static class ForwardingExampleCallbackImpl implements ForwardingExampleCallback {
        private ExampleCallback delegate;
        
        public void setDelegate(ExampleCallback delegate) {
            // Until this is called the delegate is null, so a or b would throw
            // NullPointerException.
            this.delegate = delegate;
        }
        
        @Override
        public void a() {
            delegate.a();
        }
        
        @Override
        public void b(int i, String contents, List<?> list) {
            delegate.b(i, contents, list);
        }
    }
}
