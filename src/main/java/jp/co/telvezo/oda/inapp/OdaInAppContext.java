/*
 * Bundles the in-app image source and the input target. Because the proxy itself is held, a caller
 * can swap its provider later without rebuilding this context.
 */
package jp.co.telvezo.oda.inapp;

import jp.co.telvezo.android.userinput.IUserInput;
import jp.co.telvezo.oda.IOdaContext;

/**
 * アプリ内の画面を対象にする IOdaContext。画像は bitmapProvider から取り、
 * 入力は userInput に注入する
 */
public class OdaInAppContext implements IOdaContext
{
	private final BitmapProviderProxy mBitmapProvider;
	private final IUserInput mUserInput;

	public OdaInAppContext(BitmapProviderProxy bitmapProvider, IUserInput userInput)
	{
		mBitmapProvider = bitmapProvider;
		mUserInput = userInput;
	}

	public BitmapProviderProxy getBitmapProvider()
	{
		return mBitmapProvider;
	}

	public IUserInput getUserInput()
	{
		return mUserInput;
	}
}
