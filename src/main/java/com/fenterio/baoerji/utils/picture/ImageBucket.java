/*
 * Holds one album: its name, its image items and a count field.
 */
package com.fenterio.baoerji.utils.picture;

import java.util.List;

/**
 * 封装一个相册的信息，一个相册存在多张图片
 */
public class ImageBucket {
	public int count = 0;
	/* 一个相册中的图片集合 */
	public List<ImageItem> imageList;
	// 当前相册名称
	public String bucketName;
}
