/*
 * Wraps each endpoint of the AI service as a static call that builds a JSON body and sends it
 * through `get` or `post` into `send`, then hands the reply to `parse`. `send` checks, in order,
 * network consent, the Xiaomi account and an extended token for `AI_SID`, and stops with a
 * negative local code at the first one missing. On a GET the body travels as the "data" query
 * pair; on a POST it is the request body. Pictures cross the wire as base64 text, so
 * `encodeBitmap` and `decodeBitmap` convert them to and from `Bitmap`.
 */
package com.xiaomi.hyper.aiphoto.ai.utils;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.miui.gallery.util.AccountHelper;
import com.miui.gallery.util.AiPhotoPreferences;
import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.hyper.aiphoto.ai.bean.AiImageModel;
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseFileInfo;
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadBaseImageInfo;
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile;
import com.xiaomi.hyper.aiphoto.ai.bean.DeleteImage;
import com.xiaomi.hyper.aiphoto.ai.bean.ImageCreateTimes;
import com.xiaomi.hyper.aiphoto.ai.bean.PreWork;
import com.xiaomi.hyper.aiphoto.ai.bean.ThemeInfos;
import com.xiaomi.hyper.aiphoto.ai.bean.TrainState;
import com.xiaomi.hyper.aiphoto.ai.bean.TrainingSet;
import com.xiaomi.hyper.aiphoto.ai.bean.UploadMeta;
import com.xiaomi.hyper.aiphoto.cloud.AsyncResult;
import com.xiaomi.hyper.aiphoto.cloud.CloudUtils;
import com.xiaomi.hyper.aiphoto.cloud.GalleryExtendedAuthToken;
import com.xiaomi.hyper.aiphoto.util.GsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.List;

import kotlin.jvm.functions.Function2;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the AI service (docs/ai-service.md). Each call is one request through CloudUtils; the
 * reply {code, description, data} becomes an AsyncResult whose mError is code and whose mData is
 * data parsed into the bean the callers read. Blocking: call off the main thread.
 */
public abstract class RequestUtils {
    private static final String TAG = "RequestUtils";

    /** Error of the service: the AI image (model) is invalid or gone. */
    public static final int ERROR_IMAGE_INVALID = 10402;

    // Local failures, the same codes PayRequestUtils logs.
    static final int ERROR_NO_CTA = -11;
    /**
     * Negative codes come from this class, never from a reply, and `parse` passes them through
     * unchanged as `mError`.
     */
    static final int ERROR_NO_ACCOUNT = -4;
    static final int ERROR_NO_TOKEN = -3;
    static final int ERROR_NO_RESPONSE = -6;
    static final int ERROR_EXCEPTION = -104;

    /**
     * The service id passed to `CloudUtils.getExtToken`; the token it gets signs every request.
     */
    private static final String AI_SID = "aiphoto";

    /** Chosen once, as PayRequestUtils chooses its host. */
    private static final String BASE_HOST = CloudUtils.isUsePreviewStaging()
            ? "https://preview-ai.service.example" : "https://ai.service.example";

    /** (trainId, sha256) → the training photo, for TrainSetModel. */
    public static final Function2<String, String, Bitmap> getPictureDataInBase64 =
            (trainId, sha256) -> pictureDataInBase64(trainId, sha256);

    public static String getAI_SID() {
        return AI_SID;
    }

    public static Function2<String, String, Bitmap> getGetPictureDataInBase64() {
        return getPictureDataInBase64;
    }

    /**
     * If the package lookup fails, only a warning is logged and the check still goes out with an
     * empty body. The null type means callers can read only `mError`.
     */
    public static AsyncResult<Object> requestVersionAndCheck() {
        JSONObject data = new JSONObject();
        try {
            Context context = AiPhotoApp.Companion.sGetAndroidContext();
            data.put("versionCode", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
        } catch (Exception e) {
            DefaultLogger.w(TAG, "requestVersionAndCheck: " + e);
        }
        return parse(get("/api/ai/access/check", data), null);
    }

    public static AsyncResult<List<AiImageModel>> queryModels(Integer limit) {
        JSONObject data = new JSONObject();
        // `putOpt` ignores null, so a null limit leaves the key out of the body instead of sending
        // null.
        put(data, "limit", limit);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // `AiImageModel` beans rather than maps.
        return parse(get("/api/ai/model/list", data), new TypeToken<List<AiImageModel>>() {}.getType());
    }

    public static AsyncResult<TrainState> queryTrainState(String trainId) {
        return parse(get("/api/ai/model/state", trainIdData(trainId)), TrainState.class);
    }

    public static AsyncResult<TrainingSet> getModelImages(String trainId) {
        return parse(get("/api/ai/model/images", trainIdData(trainId)), TrainingSet.class);
    }

    /**
     * Returns null on any failure, whether a local or service error, a reply without data, or
     * bytes that do not decode as a picture.
     */
    static Bitmap pictureDataInBase64(String trainId, String sha256) {
        JSONObject data = trainIdData(trainId);
        put(data, "hash", sha256);
        AsyncResult<JSONObject> result = parse(get("/api/ai/model/image", data), JSONObject.class);
        return result.mError == 0 && result.mData != null
                ? decodeBitmap(result.mData.optString("imageData")) : null;
    }

    public static AsyncResult<UploadMeta> uploadMeta(AiUploadFile file, String name, String extraInfo,
                                                     String peopleId, String rightId) {
        JSONObject data = new JSONObject();
        put(data, "name", name);
        put(data, "extraInfo", extraInfo);
        put(data, "peopleId", peopleId);
        put(data, "rightId", rightId);
        put(data, "fileSize", file.getFileSize());
        put(data, "sha1", file.getSha1());
        JSONArray images = new JSONArray();
        for (AiUploadBaseImageInfo image : file.getImageList()) {
            JSONObject item = new JSONObject();
            put(item, "sha256", image.getSha256());
            put(item, "size", image.getSize());
            images.put(item);
        }
        put(data, "images", images);
        JSONArray blocks = new JSONArray();
        for (AiUploadBaseFileInfo block : file.getBlockInfo()) {
            JSONObject item = new JSONObject();
            // Only the block's file name is sent, never its local directory.
            put(item, "fileName", new File(block.getFilePath()).getName());
            put(item, "size", block.getFileSize());
            put(item, "hash", block.getHash());
            put(item, "index", block.getFileIndex());
            blocks.put(item);
        }
        put(data, "blocks", blocks);
        return parse(post("/api/ai/model/meta", data), UploadMeta.class);
    }

    /**
     * Reads the whole block into memory before encoding it. Returns false when the read fails or
     * when either `send` or the reply code is non-zero.
     */
    public static boolean uploadFile(File file, String trainId, int fileIndex) {
        JSONObject data = trainIdData(trainId);
        put(data, "fileIndex", fileIndex);
        try {
            // NO_WRAP leaves out line breaks, so the encoded block is one unbroken string value.
            put(data, "content", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
        } catch (Exception e) {
            DefaultLogger.e(TAG, "uploadFile: read " + file + " failed " + e);
            return false;
        }
        return parse(post("/api/ai/model/block", data), null).mError == 0;
    }

    public static AsyncResult<Object> cancelImage(String trainId) {
        return parse(post("/api/ai/model/cancel", trainIdData(trainId)), null);
    }

    /** The whole reply is the DeleteImage bean; a local failure gives one with its code. */
    public static DeleteImage deleteImage(String trainId) {
        // This call skips `parse`: the whole reply, code included, is read by Gson, so a non-zero
        // service code still yields a bean from the reply. Only local failures take the next
        // branch.
        AsyncResult<JSONObject> response = post("/api/ai/model/delete", trainIdData(trainId));
        if (response.mError != 0) {
            return new DeleteImage("", false, response.mError, "", 0L);
        }
        // `send` returns code 0 only together with a non-null reply, so `mData` is set here.
        return (DeleteImage) GsonUtils.fromJson(response.mData.toString(), DeleteImage.class);
    }

    public static AsyncResult<ImageCreateTimes> queryCreateImageTimes(int type) {
        JSONObject data = new JSONObject();
        put(data, "type", type);
        return parse(get("/api/ai/create/times", data), ImageCreateTimes.class);
    }

    /** mData is the creation id. */
    public static AsyncResult<String> create(String modelId, String themeId, String prompt, int showMode) {
        JSONObject data = modelIdData(modelId);
        put(data, "themeId", themeId);
        put(data, "prompt", prompt);
        put(data, "showMode", showMode);
        AsyncResult<JSONObject> result = parse(post("/api/ai/create", data), JSONObject.class);
        // A reply {"code":0} without data leaves `parse` with code 0 and no `mData`, which becomes
        // `ERROR_NO_RESPONSE` (-6). A data object without "creationId" gives an empty id, because
        // `optString` defaults to "".
        return result.mError != 0 || result.mData == null ? AsyncResult.create(result.mError == 0
                ? ERROR_NO_RESPONSE : result.mError) : AsyncResult.create(0, result.mData.optString("creationId"));
    }

    /** mData is the JSON text of the creation's state. */
    public static AsyncResult<String> queryCreate(String creationId) {
        JSONObject data = new JSONObject();
        put(data, "creationId", creationId);
        AsyncResult<JSONObject> result = parse(get("/api/ai/create/query", data), JSONObject.class);
        // The data object is returned as JSON text, leaving its fields for the caller to read.
        return result.mError != 0 || result.mData == null ? AsyncResult.create(result.mError == 0
                ? ERROR_NO_RESPONSE : result.mError) : AsyncResult.create(0, result.mData.toString());
    }

    public static AsyncResult<ThemeInfos> requestThemesInfos(String modelId) {
        return parse(get("/api/ai/theme/list", modelIdData(modelId)), ThemeInfos.class);
    }

    public static AsyncResult<List<String>> requestRandomPrompt(String modelId) {
        return parse(get("/api/ai/prompt/random", modelIdData(modelId)),
                new TypeToken<List<String>>() {}.getType());
    }

    public static AsyncResult<Bitmap> requestEnhanceImage(Bitmap bitmap, String sceneName, String themeId) {
        JSONObject data = new JSONObject();
        // The input is compressed as JPEG at quality 95 before encoding, so any alpha channel is
        // lost.
        put(data, "imageData", encodeBitmap(bitmap));
        put(data, "sceneName", sceneName);
        put(data, "themeId", themeId);
        AsyncResult<JSONObject> result = parse(post("/api/ai/enhance", data), JSONObject.class);
        Bitmap enhanced = result.mError == 0 && result.mData != null
                ? decodeBitmap(result.mData.optString("imageData")) : null;
        // A service error keeps its code. Code 0 with no decodable picture becomes
        // `ERROR_NO_RESPONSE`, so `mData` is set only when a bitmap exists.
        return result.mError != 0 ? AsyncResult.create(result.mError)
                : enhanced == null ? AsyncResult.create(ERROR_NO_RESPONSE) : AsyncResult.create(0, enhanced);
    }

    public static AsyncResult<PreWork> obtainPreWork(String modelId) {
        return parse(get("/api/ai/prework", modelIdData(modelId)), PreWork.class);
    }

    /** mData is true when the service has revoked the agreement. */
    public static AsyncResult<Boolean> revokePrivacy() {
        AsyncResult<Object> result = parse(post("/api/ai/privacy/revoke", new JSONObject()), null);
        // `mData` is true only for code 0. Local and service failures give false together with
        // their code.
        return AsyncResult.create(result.mError, result.mError == 0);
    }

    /** For AiOpenApiUtils: one request of the service. */
    static AsyncResult<JSONObject> postRequest(String path, JSONObject data) {
        // JSONObject as the type keeps "data" undecoded, so the caller reads fields such as
        // "imageData" itself.
        return parse(post(path, data), JSONObject.class);
    }

    /**
     * Turns a reply (or a local failure) into the result: mError is the reply's code, mData its
     * "data" read as type (JSONObject keeps it as it is; null type reads nothing).
     */
    @SuppressWarnings("unchecked")
    static <T> AsyncResult<T> parse(AsyncResult<JSONObject> response, Type type) {
        // Failures from `send`, such as -11 or -4, are returned as they are.
        if (response.mError != 0) {
            return AsyncResult.create(response.mError);
        }
        JSONObject json = response.mData;
        // A body that lacks "code", for example an unrelated JSON document, counts as no reply.
        if (json == null || !json.has("code")) {
            return AsyncResult.create(ERROR_NO_RESPONSE);
        }
        int code = json.optInt("code", ERROR_NO_RESPONSE);
        Object data = json.opt("data");
        // For example, {"code":10402,"data":{...}} yields `mError` 10402 and no `mData`. Code 0
        // with a null type, an absent "data" or JSON null also yields just the code.
        if (code != 0 || type == null || data == null || data == JSONObject.NULL) {
            return AsyncResult.create(code);
        }
        try {
            if (type == JSONObject.class) {
                return AsyncResult.create(0, (T) data);
            }
            // Gson reads the data's JSON text. A mismatch between the text and the type is logged
            // and returned as `ERROR_EXCEPTION` (-104).
            return AsyncResult.create(0, (T) GsonUtils.fromJson(data.toString(), type));
        } catch (Exception e) {
            DefaultLogger.e(TAG, "parse: " + e);
            return AsyncResult.create(ERROR_EXCEPTION);
        }
    }

    private static AsyncResult<JSONObject> get(String path, JSONObject data) {
        return send(path, data, false);
    }

    private static AsyncResult<JSONObject> post(String path, JSONObject data) {
        return send(path, data, true);
    }

    /** One request; mError is a local failure code, or 0 with the reply in mData. */
    private static AsyncResult<JSONObject> send(String path, JSONObject data, boolean isPost) {
        // Consent comes first, so nothing is looked up or sent before the user allows network use.
        if (!AiPhotoPreferences.CTA.INSTANCE.canConnectNetwork()) {
            return AsyncResult.create(ERROR_NO_CTA);
        }
        try {
            Context context = AiPhotoApp.Companion.sGetAndroidContext();
            Account account = AccountHelper.getXiaomiAccount(context);
            // The account name is required because it becomes the "miId" query pair below.
            if (account == null || account.name == null) {
                return AsyncResult.create(ERROR_NO_ACCOUNT);
            }
            GalleryExtendedAuthToken token = CloudUtils.getExtToken(context, account, AI_SID);
            if (token == null) {
                return AsyncResult.create(ERROR_NO_TOKEN);
            }
            String url = BASE_HOST + path;
            // Every request carries "miId" and the current time in milliseconds as "timestamp",
            // ahead of any other pair.
            List<NameValuePair> params = RequestParamsKt.append(RequestParamsKt.append(
                    RequestParamsKt.createNameValuePairParams(), "miId", account.name),
                    "timestamp", String.valueOf(System.currentTimeMillis()));
            JSONObject response;
            if (isPost) {
                response = CloudUtils.postToXiaomi(url, params, data, account, token, 0, false, 0, token);
            } else {
                // A GET has no body, so the JSON text is added as the "data" query pair after
                // "miId" and "timestamp".
                RequestParamsKt.append(params, "data", data.toString());
                response = CloudUtils.getFromXiaomi(url, params, account, token, 0, false, token);
            }
            DefaultLogger.d(TAG, "send: " + path + " -> " + response);
            // A null reply from `CloudUtils` becomes `ERROR_NO_RESPONSE`, so code 0 always comes
            // with a reply object.
            return response == null ? AsyncResult.create(ERROR_NO_RESPONSE) : AsyncResult.create(0, response);
        } catch (Exception e) {
            // Any exception during lookup or transfer ends as `ERROR_EXCEPTION` rather than
            // reaching the caller.
            DefaultLogger.e(TAG, "send: path " + path + " request exception " + e);
            return AsyncResult.create(ERROR_EXCEPTION);
        }
    }

    /**
     * Builds the one-key body that the model calls share. A null id leaves the body empty, because
     * `put` uses `putOpt`.
     */
    private static JSONObject trainIdData(String trainId) {
        JSONObject data = new JSONObject();
        put(data, "trainId", trainId);
        return data;
    }

    private static JSONObject modelIdData(String modelId) {
        JSONObject data = new JSONObject();
        put(data, "modelId", modelId);
        return data;
    }

    /**
     * Catches the JSONException that `putOpt` can throw, for example on a NaN double, and logs it.
     * The key is then missing and the request still goes out.
     */
    private static void put(JSONObject json, String name, Object value) {
        try {
            json.putOpt(name, value);
        } catch (Exception e) {
            DefaultLogger.w(TAG, "put " + name + ": " + e);
        }
    }

    /**
     * Null or empty text gives null without decoding. `BitmapFactory` also returns null when the
     * decoded bytes are not an image it can read.
     */
    static Bitmap decodeBitmap(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
