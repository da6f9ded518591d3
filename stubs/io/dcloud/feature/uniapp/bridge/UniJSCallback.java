// Stand-in for the uni-app host's SDK (no registry serves it): hands a value back to the app's JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
