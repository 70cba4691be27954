/*
 * Declares AudioData, a class in the music package with no fields or methods.
 */
package com.fenterio.baoerji.utils.music;

public class AudioData {
}
