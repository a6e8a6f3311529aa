package jp.co.telvezo.oda;

/**
 * ホストが画面を取り込み、入力を注入する相手(デスクトップ)を表す。
 * アプリ内の画面なら oda.inapp.OdaInAppContext
 */
public interface IOdaContext
{
}
