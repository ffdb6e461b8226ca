/*
 * Two constants that choose which side is fitted; no behavior lives here.
 */
package ralrano.core.imgresizer.opers;

/**
 * 缩放方式：按宽或按高适配，另一边按原图比例
 */
public enum ResizeMode {
	FIT_TO_WIDTH, FIT_TO_HEIGHT
}
