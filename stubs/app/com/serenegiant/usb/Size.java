// Stand-in for the UVCCamera library's preview size entry (com.serenegiant.usb).
package com.serenegiant.usb;

public class Size
{
	public int width;
	public int height;

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
