/*
 * Typed fields of CAMERA records, covering the watch's requests and the phone's states, results,
 * pictures and preview frames, each declared with the class its value must have.
 */
package cn.yf.tecw501.camera;

import cn.yf.tecw501.Column;

/**
 * Fields of a CAMERA record. key() returns the constant name, so renaming a constant changes its
 * key.
 */
public enum CameraColumn implements Column {

	/** 手机回应类型: 0 打开, 1 拍照, 2 退出 */
	phoneResponseState(Integer.class),
	/** 打开结果: 0 成功, 3 相机打开失败, 4 预览通道失败 */
	openCameraResult(Integer.class),
	/** 拍照结果 */
	takePictureResult(Boolean.class),
	/** 缩小后的照片 */
	pictureData(byte[].class),
	/** 照片保存路径 */
	picturePath(String.class),
	/** 退出 */
	exit(String.class),
	/** 预览帧 (JPEG) */
	previewData(byte[].class),
	/** 手表请求: 0 打开, 1 拍照, 2 切换相机, 3 退出 */
	watchRequestState(Integer.class),
	/** 手表要的照片最大边长 */
	maxBound(Integer.class);

	/**
	 * The value class given in each constant's declaration, returned by type().
	 */
	private final Class<?> mClass;

	private CameraColumn(Class<?> clazz) {
		mClass = clazz;
	}

	@Override
	public Class type() {
		return mClass;
	}

	@Override
	public String key() {
		// For example, maxBound is stored and read under the key "maxBound".
		return name();
	}
}
