// Stand-in for SAL's LifecycleAware: the host calls onStart() once the plugin is up and onStop() before it goes.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
