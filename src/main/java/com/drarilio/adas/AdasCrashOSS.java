/*
 * Uploads crash log files to an OSS bucket using temporary credentials from the SDK server. A
 * lazily created singleton posts the device code, version, merchant id and uuid to UPLOAD_URL in
 * doPost. init builds an OSSClient whose credential provider calls doPost again on every token
 * refresh and reads the credentials from the nested key JSON. Both init and each refresh store the
 * server's systime in mTime, and uploadLog turns that value into the date folder of the object
 * key. init runs at construction and again from uploadLog until it succeeds, but only while the
 * network is connected.
 */
package com.drarilio.adas;

import android.content.Context;
import android.text.TextUtils;

import com.drarilio.BuildConfig;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdasCrashOSS {

    private String TAG = AdasCrashOSS.class.getSimpleName();
    // 域名信息
    private static final String endpoint = "http://oss-cn-beijing.aliyuncs.com";
    /**
     * Bucket that receives every log; the object key is set per upload in uploadLog.
     */
    private String testBucket = "mesada";
    /**
     * Key prefix log/<day>/<merchant id>/, rebuilt by each uploadLog call.
     */
    private String testObject;
    private OSS oss;
    private Context mContext;
    /**
     * Server time string from the last token response; the input to AdasUtils.unix2beijingtime
     * when naming the upload folder.
     */
    private String mTime;
    private static AdasCrashOSS sInstance;
    /**
     * Set only after the OSSClient is built; uploadLog retries init while it is false.
     */
    private boolean isInit = false;

    private AdasCrashOSS(Context context){
        mContext = context;
        if(AdasUtils.isNetworkConnected(context)){
            init();
        }
    }

    /**
     * The first caller's Context is kept for the life of the process; later calls ignore their
     * argument.
     */
    public static AdasCrashOSS getInstance(Context context){
        if(sInstance == null){
            synchronized (AdasCrashOSS.class){
                if (sInstance == null){
                    sInstance = new AdasCrashOSS(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Any failure (empty response, missing systime, network error) leaves isInit false and oss
     * unset, so the next uploadLog call tries again.
     */
    private void init(){
        try {

            // 初始化oss服务
            String retJson = doPost();

            // doPost returns an empty string for any non-200 status, so no client is built in that
            // case.
            if (!TextUtils.isEmpty(retJson)) {
                final JSONObject jsonObject = new JSONObject(retJson);
                mTime = jsonObject.getString("systime");

                OSSCredentialProvider credetialProvider = new OSSFederationCredentialProvider() {
                    @Override
                    public OSSFederationToken getFederationToken() {
                        try {
                            // Asked for again on each refresh, once the SDK finds the held token expiring
                            JSONObject jsonObject = new JSONObject(doPost());
                            // ret 0 means success. Any other value is logged with msg and null is
                            // returned, as also happens on any parse or network exception.
                            if (jsonObject.getInt("ret") == 0) {

                                String key = jsonObject.getString("key");
                                // The key field is itself a JSON string, so it is parsed a second
                                // time to reach the credential fields.
                                JSONObject jsonObjs = new JSONObject(key);
                                // 返回以下几个信息
                                String ak = jsonObjs.getString("AccessKeyId");
                                String sk = jsonObjs.getString("AccessKeySecret");
                                String token = jsonObjs.getString("SecurityToken");
                                String expiration = jsonObjs.getString("Expiration");
                                mTime = jsonObject.getString("systime");
                                return new OSSFederationToken(ak, sk, token, expiration);
                            } else {
                                AdasUtils.d(TAG, "get token fail " + jsonObject.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(15 * 1000); // 连接超时，默认15秒
                conf.setSocketTimeout(15 * 1000); // socket超时，默认15秒
                conf.setMaxConcurrentRequest(5); // 最大并发请求书，默认5个
                conf.setMaxErrorRetry(2); // 失败后最大重试次数，默认2次
                OSSLog.enableLog();

                oss = new OSSClient(mContext, endpoint, credetialProvider, conf);
                isInit = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes AdasInterface.sDeviceCode before sending, so the crash handler can name its files
     * after the first call. The call blocks for up to 30 s to connect and up to 30 s per read. It
     * returns the UTF-8 body on HTTP 200 and an empty string on any other status; transport
     * failures propagate as exceptions.
     */
    private String doPost() throws Exception{

        String result = "";
        // 初始化imei
        AdasInterface.sDeviceCode = AdasUtils.getDeviceCode(mContext);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("imei", AdasInterface.sDeviceCode));
        params.add(new BasicNameValuePair("version", AdasConstants.VERSION));
        params.add(new BasicNameValuePair("merchantid", BuildConfig.ADAS_VERSION_MERCHANTID));
        params.add(new BasicNameValuePair("uuid", AdasInterface.sUuid));

        HttpPost httpPost = new HttpPost(AdasConstants.UPLOAD_URL);
        HttpEntity entity = new UrlEncodedFormEntity(params, AdasConstants.CAHRSET_UTF8);

        // Reading the form entity here does not consume it; a UrlEncodedFormEntity is repeatable,
        // so the same entity is still sent below.
        AdasUtils.d(TAG,"request params :" + EntityUtils.toString(entity));
        httpPost.setEntity(entity);

        HttpClient httpClient = new DefaultHttpClient();
        //增加连接超时设置
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,30000);
        //增加读取超时设置
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,30000);
        HttpResponse httpResp = httpClient.execute(httpPost);
        AdasUtils.d(TAG,"HttpPost Return code : " + httpResp.getStatusLine().getStatusCode());
        if (httpResp.getStatusLine().getStatusCode() == 200) {
            result = EntityUtils.toString(httpResp.getEntity(), AdasConstants.CAHRSET_UTF8);
            // 响应中含有临时凭证，不写入日志
            AdasUtils.d(TAG,"HttpPost success");

        } else {
            AdasUtils.d(TAG,"HttpPost Error!");
        }
        return result;
    }

    /**
     * Zips the file with AdasUtils.zipFile and puts the zip synchronously, blocking until the put
     * returns. The original file is never deleted here. Nothing happens when init cannot succeed
     * or the file is missing, and errors are only printed.
     */
    public void uploadLog(File file){
        if(!isInit && AdasUtils.isNetworkConnected(mContext)){
            init();
        }
        if(isInit) {
            if(file.exists()) {
                try {
                        String day = AdasUtils.unix2beijingtime(mTime);

                        testObject = "log/" + day + "/" + BuildConfig.ADAS_VERSION_MERCHANTID + "/";
                        File file1 = AdasUtils.zipFile(file);
                        // Only the bucket is given now; the key and upload path start empty and
                        // are filled in below.
                        PutObjectRequest put = new PutObjectRequest(testBucket, "", "");
                        ObjectMetadata metadata = new ObjectMetadata();

                        //可以为文件设置类型，比如pdf文档类型、www页面、各种文件各种样
                        metadata.setContentType("application/octet-stream");
                        metadata.addUserMetadata("x-oss-meta-name1", "value1");

                        put.setUploadFilePath(file1.getAbsolutePath());
                        // For a zip named a.zip, the key becomes log/<day>/<merchant id>/a.zip.
                        put.setObjectKey(testObject + file1.getName());
                        put.setMetadata(metadata);

                        PutObjectResult result = oss.putObject(put);

                        //上传后删除
                        AdasUtils.d("UploadSuccess:" + result.getServerCallbackReturnBody());
                        // Reached only if putObject returned without throwing, so a failed upload
                        // leaves the zip on disk.
                        file1.delete();
                    } catch(Exception e){
                        e.printStackTrace();
                }

            }
        }
    }
}
