/*
 * A mutable holder that ties one result id to its raw image bytes and its image-graphics text.
 * Before any setter runs, the id is 0, the image data is null and the graphics text is empty.
 */
package com.solvilio.cmbsdk;

class ImageResult {
	private int id = 0;
	private byte[] imageData = null;
	private String imageGraphicsData = "";

	public int setId(int id) {
		this.id = id;
		return this.id;
	}

	public int getId() { return id; }

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public byte[] getImageData() { return imageData; }

	public void setImageGraphicsData(String imageGraphicsData) {
		this.imageGraphicsData = imageGraphicsData;
	}

	public String getImageGraphicsData() { return imageGraphicsData; }
}
