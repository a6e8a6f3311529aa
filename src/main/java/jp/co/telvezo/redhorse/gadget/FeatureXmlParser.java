/*
 * Reads a feature list from an XML response body and turns it into on/off flags on the application
 * object. setInputXml starts the pull parser at the first tag, parseXmlFeatures gathers the text
 * of every TEXT event in the document without looking at element names, and writeFeatures clears
 * the known flags before setting the ones whose names appear. Matching is exact and case-sensitive
 * against the five FEATURE_ constants; other text is ignored. Any exception is logged and
 * swallowed.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.net.ResponseInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureXmlParser {

    private final static String TAG = "FeatureXmlParser";

    /**
     * These strings are compared exactly against the text found in the XML, so they must match the
     * server's spelling.
     */
    public static final String FEATURE_CLIENT = "Client";
    public static final String FEATURE_CLIENT_ONLY = "ClientOnly";
    public static final String FEATURE_LIMIT_TARGET  = "LimitTarget";
    public static final String FEATURE_UNIQUE_PUSH = "OwnPush";				// 個別からのプッシュ通知が可能
    public static final String FEATURE_SECOND_SIGHT_WORK_RECORD_CLIENT = "SecondSightWorkRecordClient"; //作業記録が可能

    /**
     * If parsing throws before writeFeatures runs, the catch only logs it, so the flags set by the
     * previous call stay in place.
     */
    public static void setInputXml(ResponseInfo resInfo, Context context) {
        // XML解析
        try {
            final String targetXml = resInfo.getBody();
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(targetXml));
            // Skips leading whitespace to the first start or end tag; other content before it
            // makes this throw, which ends in the catch.
            parser.nextTag();
            List<String> featureList = parseXmlFeatures(parser);
            // アプリケーションに機能を書き込み
            writeFeatures(featureList, context);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**************************/
    /* 　アプリケーションに機能を書き込み　  */
    /*************************/
    private static void writeFeatures(List<String> featureList, Context context){
        Log.d(TAG,"writeFeatures");
        // The cast requires the application context to be a RedHorseApplication. Clearing all
        // flags first means a feature missing from this response is switched off, not left over
        // from an earlier one.
        RedHorseApplication application = (RedHorseApplication) context.getApplicationContext();

        // 機能のリセット
        application.setLoginClient(false, false);
        application.setTaskRecord(false);
        application.setLimitTargetFeature(false);
        application.setUniquePush(false);
        // 機能の書き込み　
        if(featureList.size() > 0){
            // The two client flags are only gathered in the loop and applied together after it,
            // because setLoginClient takes both at once.
            boolean loginClient = false;
            boolean loginClientOnly = false;
            for(int cnt = 0; cnt < featureList.size(); cnt++){
                String value = featureList.get(cnt);
                // Text that matches no case, such as whitespace between tags, changes nothing.
                switch(value){
                    case FEATURE_CLIENT:
                        loginClient = true;
                        break;
                    case FEATURE_CLIENT_ONLY:
                        loginClientOnly = true;
                        break;
                    case FEATURE_LIMIT_TARGET:
                        application.setLimitTargetFeature(true);
                        break;
                    case FEATURE_UNIQUE_PUSH:
                        // 個別からプッシュ通知を使用可能
                        application.setUniquePush(true);
                        break;
                    case FEATURE_SECOND_SIGHT_WORK_RECORD_CLIENT:
                        //作業記録が可能
                        application.setTaskRecord(true);
                        // Called whenever the work-record feature is present, after its flag is
                        // set.
                        application.getInstanceCacheUploadServiceClient();
                        break;
                }
            }
            application.setLoginClient(loginClient, loginClientOnly);
        }else{
            // With an empty list the reset above is the only effect, so every flag ends up false.
            Log.d(TAG, "featureList = null");
        }
    }

    /**************************/
    /*　　機能パース処理　 */
    /*************************/
    private static List<String>  parseXmlFeatures(final XmlPullParser parser) throws XmlPullParserException, IOException {
        Log.d(TAG,"parseXmlFeatures");
        // After nextTag this is the first tag, so the loop walks every later event until the end
        // of the document.
        int event = parser.getEventType();
        /* Featureの値の書き込み(配列) */
        List<String> featuresList = new ArrayList<>();

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.TEXT:
                    // Feature値(1要素)の書き込み
                    featuresList.add(0, parser.getText());
                    break;
            }
            // パーサー1つ進める
            event =  parser.next();
        }
        return featuresList;
    }
}
