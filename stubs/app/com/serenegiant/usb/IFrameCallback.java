// Stand-in for the UVCCamera library's frame callback (com.serenegiant.usb, saki4510t/UVCCamera):
// receives each preview frame in the pixel format given to UVCCamera.setFrameCallback.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback
{
	void onFrame(ByteBuffer frame);
}
