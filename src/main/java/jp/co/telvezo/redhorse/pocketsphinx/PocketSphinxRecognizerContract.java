/*
 * Holds the constants shared by the recognizer code: the Japanese hot-word strings, plus the asset
 * names, search name and tuning values used to build both pocketsphinx engines.
 */
package jp.co.telvezo.redhorse.pocketsphinx;

public class PocketSphinxRecognizerContract {

    // log tag
    private static final String TAG = PocketSphinxRecognizerContract.class.getSimpleName();

    //Hot word
    public static final String KEYPHRASE_WAIT = "待機";
    public static final String KEYPHRASE_MOVE = "移動";
    public static final String KEYPHRASE_STOP = "停止";
    public static final String KEYPHRASE_NEXT = "次へ";
    public static final String KEYPHRASE_FORWARD = "前へ";
    public static final String KEYPHRASE_RECORD_SOUND = "録音";
    public static final String KEYPHRASE_RECORD_MOVIE = "録画";
    public static final String KEYPHRASE_OPTIM_TAKE_PICTURE1 = "オプティム撮影";
    /**
     * The "(2)" suffix follows the pocketsphinx dictionary form for a second pronunciation of the
     * same word.
     */
    public static final String KEYPHRASE_OPTIM_TAKE_PICTURE2 = "オプティム撮影(2)";
    public static final String KEYPHRASE_OPTIM_SUPPORT1 = "オプティムサポート";
    public static final String KEYPHRASE_OPTIM_SUPPORT2 = "オプティムサポート(2)";
    public static final String KEYPHRASE_OPTIM_TASK_RECORD1 = "オプティム作業記録";
    public static final String KEYPHRASE_OPTIM_TASK_RECORD2 = "オプティム作業記録(2)";
    public static final String KEYPHRASE_OPTIM_RETURN = "オプティム戻る";
    public static final String KEYPHRASE_START_TASK = "作業開始";
    public static final String KEYPHRASE_DONE = "完了";

    //for setup
    public static final String SETTING_ACOUSTIC_MODEL = "slm.ci_semi";
    public static final String SETTING_DICTIONARY = "slm.dic";
    public static final String SETTING_GRAM = "slm.gram";
    /**
     * Name of the keyword search, used both when registering the search and when selecting or
     * starting it.
     */
    public static final String SETTING_KEYPHRASE = "keyphrase";
    /**
     * The literal rounds to Float.MIN_VALUE, the smallest positive float, and is passed as the
     * keyword threshold to both engines.
     */
    public static final float SETTING_KEYWORD_THRESHOLD = 1e-45f;
    /**
     * Rate in Hz that the decoder expects, that recordSelf captures at, and that decode
     * downsamples to.
     */
    public static final int SETTING_SAMPLE_RATE = 16000;

}
