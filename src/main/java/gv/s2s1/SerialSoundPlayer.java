/*
 * Plays sound assets one after another through a single MediaPlayer, holding pending requests in a
 * queue. A request made while nothing is playing starts at once. A request made during playback is
 * appended to the queue, and an overridable request first trims the queue. The end of each clip,
 * or a failed start reported later on the main looper, reaches onCompletion. That method starts
 * the next queued clip, or clears the playing flags and calls the outside listener once the queue
 * is empty. mIsPlaying and mCanInterruptCurrentPlaying describe the current clip and decide what
 * stopPlayingIfCan and playImmediatelyOrNever do.
 */
package gv.s2s1;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

public class SerialSoundPlayer implements OnCompletionListener {

	public static final String TAG = "SerialSoundPlayer";

	private AssetManager mAM;
	private MediaPlayer mMediaPlayer;
	private LinkedList<SndDef> mQueue;

	/**
	 * True only while the current clip was started as interruptible. It is set from the request or
	 * from the dequeued SndDef before each start, and cleared when the queue runs dry or on a
	 * forced stop.
	 */
	private boolean mCanInterruptCurrentPlaying = false;
	/**
	 * Set only after a start succeeds and stays true across queued clips. It becomes false when
	 * onCompletion finds the queue empty or forceStopPlaying runs.
	 */
	private boolean mIsPlaying;

	private OnCompletionListener mOnCompletionListener = null;

	public SerialSoundPlayer(AssetManager am) {
		mAM = am;
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(this);
		mQueue = new LinkedList<SndDef>();
		mIsPlaying = false;
	}

	/**
	 * Skippable means overridable: a later overridable request removes the first queued
	 * overridable clip and everything behind it. The clip cannot be stopped by stopPlayingIfCan.
	 */
	public void enqueueSoundWhichCanBeSkipped(String soundfile) {
		enqueueSound(soundfile, true, false);
	}

	public void enqueueSoundWhichCanBeInterrupted(String soundfile) {
		enqueueSound(soundfile, true, true);
	}
	
	/**
	 * Never removed by an override. waitForBuffering matters only if the clip starts at once,
	 * because clips dequeued in onCompletion always start without the buffering pause.
	 */
	public void enqueueSoundWhichCanBeInterruptedButNotSkipped(String soundfile, boolean waitForBuffering) {
		enqueueSound(soundfile, false, true, waitForBuffering);
	}

	public void enqueueSound(String soundfile) {
		enqueueSound(soundfile, false, false);
	}

	/**
	 * Stops nothing when the current clip was not marked interruptible. When it does stop,
	 * forceStopPlaying also discards every queued clip.
	 */
	public void stopPlayingIfCan() {
		if (mIsPlaying && mCanInterruptCurrentPlaying) {
			forceStopPlaying();
		}
	}

	/**
	 * Start playing sound if no other sound is being played, otherwise do nothing
	 */
	public void playImmediatelyOrNever(String soundfile) {
		// A request made while something plays is dropped, not queued.
		if (!mIsPlaying) {
			mCanInterruptCurrentPlaying = true;
			startPlaying(soundfile, true);
			Log.d(TAG, "play now-or-never: " + soundfile);
		}
	}

	/**
	 * Ignores the interrupt flag. The queue is emptied so that nothing follows, and the outside
	 * completion listener is not called here.
	 */
	public void forceStopPlaying() {
		mCanInterruptCurrentPlaying = false;
		mIsPlaying = false;
		mQueue.clear();
		mMediaPlayer.reset();
		Log.d(TAG, "interrupted current playing");
	}

	private void enqueueSound(String soundfile, boolean may_be_overriden, boolean may_be_interrupted) {
		enqueueSound(soundfile, may_be_overriden, may_be_interrupted, false);
	}
	
	private void enqueueSound(String soundfile, boolean may_be_overriden, boolean may_be_interrupted, boolean waitForBuffering) {
		if (mIsPlaying) {
			Log.d(TAG, "enqueueing (override:" + may_be_overriden + ", interrupt:"+ may_be_interrupted +"): " + soundfile);
			Log.v(TAG, "current queue: " + mQueue);
			// if only one clip may overriden per queue calculate the index of such clip (or -1 if not yet present)
			if (may_be_overriden) {
				// Only the first overridable entry counts. For example, queue [A, B(o), C] plus an
				// overridable D gives index 1, removes 3-1=2 items, and leaves [A, D]. A
				// non-overridable clip behind the override point is removed too.
				int pos_which_can_be_overriden = -1;
				int i = 0;
				for (SndDef item : mQueue) {
					if (item.may_be_overriden) {
						pos_which_can_be_overriden = i;
						break;
					}
					i++;
				}
				 // if such an overridable clip was found, remove itself and all clips in the queue which follows
				 // i.e. all clips behind the current one
				if (pos_which_can_be_overriden > -1) {
					int cnt_to_remove = mQueue.size() - pos_which_can_be_overriden;
					Log.v(TAG, "find override point at index: " + pos_which_can_be_overriden
							+ ", removing " + cnt_to_remove + " items");
					for (int j = 0; j < cnt_to_remove; j++) {
						mQueue.removeLast();
					}
				}
			}
			// queue the new item as last (which will now be after any removed clips) 
			mQueue.add(new SndDef(soundfile, may_be_overriden, may_be_interrupted));
			Log.v(TAG, "final queue: " + mQueue);
		} else {
			// The flag is set before startPlaying so that it describes the clip about to start.
			mCanInterruptCurrentPlaying = may_be_interrupted;
			startPlaying(soundfile, waitForBuffering);
			Log.d(TAG, "play direct (override:" + may_be_overriden + ", interrupt:"+ may_be_interrupted +"): " + soundfile);
		}

	}

	/**
	 * Bypasses the queue and marks the clip as playing and interruptible. On IOException,
	 * completion is reported asynchronously so the queue still advances.
	 */
	public void playRawFile(AssetFileDescriptor snd_fd) {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			snd_fd.close();
			mIsPlaying = true;
			mCanInterruptCurrentPlaying = true;
		} catch (IOException e) {
			notifyOnCompletionListenetAsync();
		}
	}

	/**
	 * Milliseconds passed to Thread.sleep.
	 */
	private static final int BUFFERING_TIME = 500;
	
	/**
	 * reset() comes first so a player that has already been used can accept a new data source.
	 * prepare() is synchronous, so everything here runs on the caller's thread.
	 */
	private void startPlaying(String soundfile, boolean waitForBuffering) {
		try {
			mMediaPlayer.reset();
			AssetFileDescriptor snd_fd = mAM.openFd(soundfile);
			mMediaPlayer.setDataSource(snd_fd.getFileDescriptor(), snd_fd.getStartOffset(), snd_fd.getLength());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			if (waitForBuffering) {
				// pause briefly right after start to give the player time to buffer
				mMediaPlayer.pause();
				try {
					// Blocks the caller's thread for BUFFERING_TIME ms. An interrupt only shortens
					// the wait.
					Thread.sleep(BUFFERING_TIME);
				} catch (InterruptedException e) {
					// ignore
				}
				mMediaPlayer.start();
			}			
			snd_fd.close();
			mIsPlaying = true;
		} catch (IOException e) {
			// A failure is not thrown to the caller: completion is posted instead, so the next
			// queued clip still gets its turn. mIsPlaying keeps its previous value.
			notifyOnCompletionListenetAsync();
		} catch (RuntimeException e) {
			notifyOnCompletionListenetAsync();
		}
	}

	/**
	 * Posting to the main looper runs onCompletion after the current call returns, not inside
	 * startPlaying. A run of failing clips is therefore handled one message at a time.
	 */
	private void notifyOnCompletionListenetAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SerialSoundPlayer.this.onCompletion(mMediaPlayer);
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After release mMediaPlayer is null, so a late callback does nothing.
		if ((mMediaPlayer != null) && (mp != null)) {
			// poll() returns null on an empty queue, which ends the chain.
			SndDef next = mQueue.poll();
			if (next != null) {
				mCanInterruptCurrentPlaying = next.may_be_interrupted;
				startPlaying(next.soundfile, false);
			} else {
				mIsPlaying = false;
				mCanInterruptCurrentPlaying = false;
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
			}
		}
	}

	/**
	 * The queue is cleared before the player is dropped, so no callback can pick up further clips.
	 */
	public void release() {
		mQueue.clear();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mOnCompletionListener = null;
		}
	}

	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}

	/**
	 * List of congratulation sounds.
	 */
	private static final String mCongratulations[] = {
			"bravo2.mp3",
			"dobraprace.mp3",
			"dobry2.mp3", 
			"fantasticky2.mp3", 
			"hezky2.mp3", 
			"jedemedal2.mp3",
			"jentakdal.mp3", 
			"jsihlavicka2.mp3", 
			"jsijednicka2.mp3", 
			"jsipasak2.mp3",
			"jsisikulka3.mp3", 
			"jupi2.mp3", 
			"palitito2.mp3", 
			"parada.mp3",
			"perfektni.mp3", 
			"spravne2.mp3", 
			"super.mp3", 
			"taksetodela2.mp3", 
			"tobetojde3.mp3", 
			"tonenispatne3.mp3", 
			"vyborne2.mp3", 
			"vydrzjdetitodobre2.mp3" };
	/**
	 * List of admonish sounds.
	 */
	private static final String mAdmonishes[] = {
			"spatnetoje.mp3",
			"alenetoje.mp3"};

	public void enqueueRandomCongratulation() {
		// The file is picked with RandomGenerator, using the array length as bound.
		// Congratulations are interruptible but never overridden.
		enqueueSoundWhichCanBeInterrupted("snd/game4/" + mCongratulations[RandomGenerator.getInstance().nextInt(mCongratulations.length)]);
	}

	public void enqueueRandomAdmonish() {
		// Admonishes are overridable, so a newer skippable request replaces one still waiting in
		// the queue.
		enqueueSoundWhichCanBeSkipped("snd/game/" + mAdmonishes[RandomGenerator.getInstance().nextInt(mAdmonishes.length)]);
	}
	
	public boolean isPlaying() {
		return mIsPlaying;
	}
	
	/**
	 * One pending request. Its interrupt flag is copied into mCanInterruptCurrentPlaying when it
	 * is dequeued.
	 */
	private class SndDef {
		String soundfile;
		boolean may_be_overriden;
		boolean may_be_interrupted;

		public SndDef(String soundfile, boolean may_be_overriden, boolean may_be_interrupted) {
			this.soundfile = soundfile;
			this.may_be_overriden = may_be_overriden;
			this.may_be_interrupted = may_be_interrupted;
		}

		@Override
		public String toString() {
			return soundfile + "(o:" + may_be_overriden + ", i:" + may_be_interrupted +")";
		}
	}

	/**
	 * List of fixing speech phrases in variants of game 4
	 */
	private static final String mFixes[] = {
			"chyba2_aco2.mp3",
			"chyba2_alekdeje2.mp3",
			"chyba2_aletymusisnajit.mp3",
			"chyba2_hledaspreci2.mp3",
			"chyba2_hledejdal2.mp3",
			"chyba2_kdeje.mp3",
			"chyba2_musisnajit.mp3",
			"chyba2_myhledame2.mp3",
			"chyba2_mypotrebujeme2.mp3",
			"chyba2_nevadialetednajdi2.mp3",
			"chyba2_pokracujanajdi.mp3",
			"chyba2_potrebujesnajit.mp3",
			"chyba2_snazsedalpotrebujeme.mp3",
			"chyba2_zkusmeznovunajit.mp3"};

	public void enqueueRandomG4FixSound() {
        enqueueSoundWhichCanBeSkipped("snd/game4/" + mFixes[RandomGenerator.getInstance().nextInt(mFixes.length)]);
    }

	/**
	 * List of fanfares for game 4
	 */
	private static final String mFanfares[] = {
			"fanfara_05.mp3",
			"fanfara_07.mp3",
			"fanfara_10.mp3",
			"fanfara_12.mp3",
			"spravne_01.mp3"};

	public void enqueueRandomFanfare() {
        // Fanfares are neither overridable nor interruptible, so an override never drops them and
        // stopPlayingIfCan never cuts them off.
        enqueueSound("snd/game4/" + mFanfares[RandomGenerator.getInstance().nextInt(mFanfares.length)]);
    }
	
	/**
	 * List sounds for find another letter in game 4
	 */
	private static final String mAnother[] = {
			"najdidalsipismeno.mp3",
			"pokracujanajdipismeno.mp3"};

	public void enqueueRandomG4FindAnotherLetter() {
        enqueueSoundWhichCanBeInterrupted("snd/game4/" + mAnother[RandomGenerator.getInstance().nextInt(mAnother.length)]);
    }
}
