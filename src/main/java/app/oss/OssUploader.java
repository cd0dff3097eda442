/*
 * Uploads a local file to an Alibaba Cloud OSS bucket with STS token credentials and returns a
 * presigned public URL for it. All configuration lives in static fields, and setOssParams replaces
 * the credentials, bucket and endpoint. getInstance must be called once with an activity before
 * any upload, because createOssClient takes the application context from that static activity.
 * Each uploadFile call builds a fresh client from the current fields.
 */
package app.oss;

import android.app.Activity;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class OssUploader {
    private static final String TAG = OssUploader.class.getSimpleName();

    public static String endpoint = "oss-cn-hongkong.aliyuncs.com";
    private static String bucketName = "ludo-hk";
    private static String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
    private static String accessKeyId = "YOUR_ACCESS_KEY_ID";
    private static String securityToken = "YOUR_SECURITY_TOKEN";

    private static OSS ossClient = null;
    /**
     * Builds a client from the credentials and endpoint set at call time, so values from a later
     * setOssParams apply on the next upload.
     */
    private static OSS createOssClient() {
        Log.i(TAG, "new conf");
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        Log.i(TAG, "new provider, key="+accessKeyId);
        OSSCredentialProvider provider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        Log.i(TAG, "new provider end, new oss endpoint:"+endpoint);

        ossClient = new OSSClient(activity.getApplicationContext(), endpoint, provider, conf);
        Log.i(TAG, "new ossclient end.");

        return ossClient;
    }
    private static OssUploader instance = null;
    private static Activity activity = null;
    /**
     * Only the first call stores act; later calls keep the original activity even when a different
     * one is passed.
     */
    public static OssUploader getInstance(Activity act) {
        if (instance == null) {
            instance = new OssUploader();
            activity = act;
        }
        return instance;
    }

    public static void setOssParams(String key, String secret, String token, String bucket, String endpoint) {
        accessKeyId = key;
        accessKeySecret = secret;
        securityToken = token;
        bucketName = bucket;
        OssUploader.endpoint = endpoint;
        Log.i(TAG,"set oss params: accessKeyId="+accessKeyId);
        Log.i(TAG,"set oss params: bucketName="+bucketName+", endPoint="+endpoint);
    }
    /**
     * Calls putObject synchronously, so it blocks the calling thread for the whole upload, and
     * filename becomes the object key. Returns the URL on success and null on any exception,
     * including a failure to create the client.
     */
    public static String uploadFile(String filename, String filepath)
    {
        Log.i(TAG,"uploadHelper filename:" + filename+ ", path="+filepath);
        PutObjectRequest put = new PutObjectRequest(bucketName, filename, filepath);
        try {
            OSS oss = createOssClient();
            Log.i(TAG, "get oss client return.");
            PutObjectResult result = oss.putObject(put);
            Log.i(TAG, "upload: result=" + result);

            // The URL is built from bucket, endpoint and key without a signature, so it opens only
            // when the object is publicly readable.
            String url = oss.presignPublicObjectURL(bucketName, filename);
            Log.i(TAG, String.format("PublicObjectURL:%s", url));
            return url;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "upload exception.");
        }
        return null;
    }

}
