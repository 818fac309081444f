package com.tutorial;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {


	private SoundPool mSoundPool; 
	private SparseIntArray mSoundPoolMap; 
	private AudioManager  mAudioManager;
	private Context mContext;


	/**
	 * Constructor, setting up the sound manager.
	 */


	public SoundManager(Context theContext) { 
		mContext = theContext; 
		//FIXME deprecated method
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new SparseIntArray(); 
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
	} 


	/**
	 * Populate the SoundPool
	 */
	
	public void addSound(int index, int SoundID) 
	{ 
		// Maps the caller's index to the sample ID returned by SoundPool.load. Putting the same
		// index again replaces the earlier mapping.
		mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1)); 
	} 


	/**
	 * 
	 * @param index - index of the sound to be played
	 */
	
	public void playSound(int index) 
	{ 
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		// Plays once (loop 0) at normal rate (1f) with priority 1, using the current music stream
		// volume, as a fraction of its maximum, for both channels.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f); 
	} 


	public int playLoopedSound(int index) 
	{ 
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 


		// Loop -1 repeats until stopped. The returned stream ID is what stop() needs.
		return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f); 


	}

	public void stop(int streamID) 
	{ 
		mSoundPool.stop(streamID); 
	} 


}
