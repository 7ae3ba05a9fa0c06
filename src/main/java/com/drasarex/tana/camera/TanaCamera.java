package com.drasarex.tana.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.drasarex.tanatrial.R;

import java.io.File;
import java.io.IOException;

/**
 * Front-camera video recorder for video messages. It shows the front camera preview, records into
 * a new MPEG-4 file in the TanaMe folder and returns RESULT_OK with the file path as "tanafile"
 * and "video/mp4" as "tanafilemime". Leaving without stopping returns nothing.
 */
public class TanaCamera extends Activity implements SurfaceHolder.Callback {

	private Camera mCamera;
	private int mCameraId;
	/**
	 * Rotation written into the video, so it plays upright in the orientation it was taken in.
	 */
	private int mOrientationHint;
	private MediaRecorder mMediaRecorder;
	private SurfaceHolder mSurfaceHolder;
	private Button mRecordButton;
	private String mVideoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tanacamera);

		SurfaceView preview = (SurfaceView) findViewById(R.id.camerapreview);
		mSurfaceHolder = preview.getHolder();
		mSurfaceHolder.addCallback(this);

		mRecordButton = (Button) findViewById(R.id.camerarecord);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button: it starts a recording, and stops it while one runs.
				if (mMediaRecorder == null) {
					startrecording();
				}
				else {
					stoprecording();
				}
			}
		});
	}

	/**
	 * The camera is held only while the preview surface exists, so it is free again whenever this
	 * activity is in the background.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCameraId = i;
				break;
			}
		}
		Camera.getCameraInfo(mCameraId, info);
		mCamera = Camera.open(mCameraId);

		// The front preview is mirrored, so the display turns the other way than the sensor.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		mCamera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
		mOrientationHint = (info.orientation + degrees) % 360;

		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A recording still running here is abandoned.
		if (mMediaRecorder != null) {
			releaserecorder();
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startrecording() {
		File folder = new File(Environment.getExternalStorageDirectory().getPath(), "TanaMe");
		if (!folder.exists()) {
			folder.mkdir();
		}
		// A new file for every recording, so a video still waiting to be sent is never
		// overwritten.
		mVideoFile = new File(folder, "TanaVideo" + System.currentTimeMillis() + ".mp4").getPath();

		mCamera.unlock();
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setOrientationHint(mOrientationHint);
		mMediaRecorder.setOutputFile(mVideoFile);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mRecordButton.setText(R.string.tanacamera_stop);
		} catch (Exception e) {
			// The button stays on record, so the user can try again.
			releaserecorder();
		}
	}

	private void stoprecording() {
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop fails when nothing was recorded yet; the file is then unusable.
			releaserecorder();
			new File(mVideoFile).delete();
			mRecordButton.setText(R.string.tanacamera_record);
			return;
		}
		releaserecorder();

		Intent result = new Intent();
		result.putExtra("tanafile", mVideoFile);
		result.putExtra("tanafilemime", "video/mp4");
		setResult(RESULT_OK, result);
		finish();
	}

	private void releaserecorder() {
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
		// Gives the camera back to this activity for the preview.
		mCamera.lock();
	}
}
