/*
 * Runs one recognition session per show. show clears the collected text and the volume, creates
 * the recognizer on first use and reuses it afterwards, sets its language parameters, and starts
 * listening with the shared RecognizerListener. Results are appended to text as they arrive.
 * dismiss cancels the recognizer whether the user closed the dialog or the final result did.
 */
package com.talsatec.mtll.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.talsatec.mtll.R;

/**
 * Voice search: on show it starts iFlytek's recognizer (Mandarin, plain-text results), shows the
 * input volume while the user speaks, and when the last result arrives closes and hands the
 * recognised text to the result listener. "说完了" stops listening early; closing the dialog
 * cancels recognition. A recognition error is shown in the dialog, which stays open.
 */
public class VoiceDialog extends Dialog {

	public interface ResultListener {
		void onResult(String text);
	}

	private ResultListener resultListener;
	private SpeechRecognizer recognizer;
	private final StringBuilder text = new StringBuilder();
	private final TextView statusView;
	private final ProgressBar volumeBar;

	/**
	 * Refers to statusView and volumeBar, which the constructor sets before any session can start.
	 */
	private final RecognizerListener recognizerListener = new RecognizerListener() {
		public void onVolumeChanged(int volume, byte[] data) {
			volumeBar.setProgress(volume);
		}

		public void onBeginOfSpeech() {
			statusView.setText(R.string.widgets_voice_listening);
		}

		public void onEndOfSpeech() {
			statusView.setText(R.string.widgets_voice_recognizing);
		}

		public void onResult(RecognizerResult result, boolean isLast) {
			// Partial results accumulate; only the last one triggers dismissal and delivery.
			text.append(result.getResultString());
			if (isLast) {
				dismiss();
				// Empty text means nothing was recognised, so no callback is made.
				if (resultListener != null && text.length() > 0) {
					resultListener.onResult(text.toString());
				}
			}
		}

		public void onError(SpeechError error) {
			statusView.setText(error.getPlainDescription(true));
		}

		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	public VoiceDialog(Context context) {
		super(context, R.style.widgets_loading_dialog);
		setContentView(R.layout.widgets_voice_dialog);
		statusView = (TextView) findViewById(R.id.widgets_voice_status);
		volumeBar = (ProgressBar) findViewById(R.id.widgets_voice_volume);
		findViewById(R.id.widgets_voice_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recognizer != null) {
					// Ends listening without closing the dialog or cancelling the session, unlike
					// dismiss.
					recognizer.stopListening();
				}
			}
		});
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	@Override
	public void show() {
		super.show();
		// Resets on every show because the same dialog and recognizer can be shown again.
		text.setLength(0);
		volumeBar.setProgress(0);
		statusView.setText(R.string.widgets_voice_listening);
		if (recognizer == null) {
			recognizer = SpeechRecognizer.createRecognizer(getContext(), new InitListener() {
				public void onInit(int code) {
				}
			});
		}
		recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		recognizer.setParameter(SpeechConstant.ACCENT, "mandarin");
		recognizer.setParameter(SpeechConstant.RESULT_TYPE, "plain");
		recognizer.startListening(recognizerListener);
	}

	@Override
	public void dismiss() {
		// Cancelling here covers every way the dialog closes, including the dismiss that follows
		// the last result.
		if (recognizer != null) {
			recognizer.cancel();
		}
		super.dismiss();
	}
}
