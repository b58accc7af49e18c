package com.solvilio.cmbsdk;

/**
 * Simple class that holds a one-dimensional byte array of pixels along with
 * its width and height.
 */
class ImageBuffer {

	/**
	 * Raw image pixel data, width * height bytes long
	 */
	private byte [] pixels;
	
	/**
	 * Image width in pixels
	 */
	private int width;
	
	/**
	 * Image height in pixels
	 */
	private int height;
	
	/**
	 * One byte per pixel, for example 640 x 480 gives 307200 bytes. A negative product throws
	 * NegativeArraySizeException.
	 */
	ImageBuffer(int width, int height)
	{
		this.width = width;
		this.height = height;
		this.pixels = new byte [width * height];
	}
	
	/**
	 * Returns the backing array itself, so writes change this buffer.
	 */
	public byte[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
