/*
 * Gives React Native JavaScript, under the name DocumentModule, calls that act on the
 * RCTDocumentView currently held by RCTDocumentView.getInstance(), plus one call that opens
 * AlmetixActivity. Each document call returns early when that instance is null, so JS can still
 * call them after the view is gone. In that case isDocumentModified reports true and
 * autoSaveAndUpload reports a failure response. goAlmetix parses a JSON string and forwards its
 * fields to the activity as Intent extras.
 */
package com.solrotra.cloud.office.busi.smartlink.document.module;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrotra.cloud.office.busi.smartlink.R;
import com.solrotra.cloud.office.busi.smartlink.bridge.RSP;
import com.solrotra.cloud.office.busi.smartlink.document.AlmetixActivity;
import com.solrotra.cloud.office.busi.smartlink.document.view.RCTDocumentView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DocumentModule extends ReactContextBaseJavaModule {
    private String TAG = "DocumentModule";
    private ReactApplicationContext reactContext;

    public DocumentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DocumentModule";
    }

    // 文档是否被编辑过
    @ReactMethod
    public void isDocumentModified(Callback callback) {
        // With no view, true is reported, so a missing view is never reported as unmodified.
        if(RCTDocumentView.getInstance()==null){
            callback.invoke(true);
            return;
        }
        RCTDocumentView.getInstance().isDocumentModified(callback);

    }

    @ReactMethod
    public void reInitDocument(){//继续编辑 加载文档
        if(RCTDocumentView.getInstance()==null){
            return;
        }
        // Runs the three steps in this order on the same instance to reload the document.
        RCTDocumentView.getInstance().preReInitDocument();
        RCTDocumentView.getInstance().initProgressDialog();
        RCTDocumentView.getInstance().downloadDocument();
    }

    @ReactMethod
    public void autoSaveAndUpload( Callback callback) {//在JS控制下 保存文件
        if(RCTDocumentView.getInstance()==null){
            // The callback gets a failure response built by RSP instead of the view's result.
            callback.invoke(RSP.baseFailedRsp("金格控件已被销毁"));
            return;
        }
        RCTDocumentView.getInstance().autoSaveAndUpload(callback);

    }

    @ReactMethod
    public void destoryDocumentView(){//销毁文档控件
        if(RCTDocumentView.getInstance()==null){
            return;
        }
        RCTDocumentView.getInstance().destroyInstance();
    }
    @ReactMethod
    public void goAlmetix(String params) {
        // params must be a JSON object string holding fileInfo, user and the top-level keys read
        // below.
        JSONObject jsonParams = JSON.parseObject(params);
        JSONObject user = jsonParams.getJSONObject("user");
        // A missing or empty fileInfo shows the load_failed toast and opens nothing.
        if (jsonParams.getJSONObject("fileInfo") == null || jsonParams.getJSONObject("fileInfo").isEmpty()) {
            Toast.makeText(getCurrentActivity(), getCurrentActivity().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject fileInfo = jsonParams.getJSONObject("fileInfo");
        Log.i(TAG, "跳转金格编辑页面 " + fileInfo.toJSONString());
        String copyRight = jsonParams.getString("copyRight");
        String cookie = jsonParams.getString("cookie");
        String downloadPath = jsonParams.getString("url");
        String fileName = fileInfo.getString("fileName");
        String fileSize = fileInfo.getString("fileSize");
        String fileId = fileInfo.getString("id");
        String fileType = fileInfo.getString("fileType");
        // Only fileType exactly "pdf" passes; any other value, including null, shows the same
        // toast.
        if (!"pdf".equals(fileType)) {
            Toast.makeText(getCurrentActivity(), getCurrentActivity().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        String busiType = fileInfo.getString("busiType");

        String busiId = fileInfo.getString("busiId");

        Intent intent = new Intent(getCurrentActivity(), AlmetixActivity.class);

        String userName = user.getString("userName");
        String envServer = jsonParams.getString("envServer");
        // The Boolean is unboxed to a primitive, so params must contain editable.
        boolean editable = jsonParams.getBoolean("editable");
        intent.putExtra("userName", userName);
        intent.putExtra("copyRight", copyRight);
        // The cookie value goes to the activity under the extra name token.
        intent.putExtra("token", cookie);
        intent.putExtra("downloadPath", downloadPath);
        intent.putExtra("fileName", fileName);
        // fileSize arrives as a string and is sent as a long, so "2048" becomes 2048L. A missing
        // or non-numeric value throws NumberFormatException before the activity starts.
        intent.putExtra("fileSize", Long.parseLong(fileSize));

        intent.putExtra("fileId", fileId);
        intent.putExtra("fileType", fileType);
        intent.putExtra("busiType", busiType);
        intent.putExtra("envServer", envServer);
        intent.putExtra("busiId", busiId);
        intent.putExtra("envServer", envServer);
        intent.putExtra("editable", editable);

        // The toasts and this Intent all use the React host's current activity.
        getCurrentActivity().startActivity(intent);

    }

}
