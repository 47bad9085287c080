/*
 * Registers the native DocumentView component for React Native. It builds one RCTDocumentView per
 * mount from the current activity and hands the params prop string to it.
 */
package com.solrotra.cloud.office.busi.smartlink.document.view;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTDocumentViewManager extends SimpleViewManager<RCTDocumentView> {

    ReactApplicationContext mReactContext;
    RCTDocumentView documentView;
    private String TAG ="DocumentViewManager";


    public RCTDocumentViewManager(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DocumentView";
    }


    /**
     * Each change to the JS params prop reaches the view as the raw string.
     */
    @ReactProp(name = "params")
    public void setParams(RCTDocumentView view, String params){
        view.setParams(params);
    }

    @Override
    protected RCTDocumentView createViewInstance(ThemedReactContext reactContext) {
        // documentView holds the most recently created view; each mount replaces it.
        documentView=new RCTDocumentView(reactContext.getCurrentActivity());
        return documentView;
    }
}
