/*
 * Receives a thumbnail path with orientation, rotation, flip, zoom and offset settings to display.
 */
package com.pribelio.app.ui.resize;

import unnamed.VideoLayout;

public interface ResizeView {

	public void showThumbnail(String thumbnailPath, VideoLayout.Orientation orientation, boolean showSpiner, float fitAngle, float scaleBorder, int rotateAngle, boolean flipped, float zoom, float offsetX, float offsetY);

}
