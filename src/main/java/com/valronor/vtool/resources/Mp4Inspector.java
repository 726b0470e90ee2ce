package com.valronor.vtool.resources;

import com.valronor.vtool.result.ResultReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

/**
 * This class is the one that checks whether the MP4 files can be played
 * in the website or not, i.e. (video encoding, audio encoding etc).
 */
public final class Mp4Inspector extends ResultReporter {

	/**
	 * The data source of demuxer
	 */
	private SeekableByteChannel channel;
	/**
	 * Demuxer instance that extracts the content of MP4 file
	 */
	private MP4Demuxer demuxer;
	/**
	 * Demuxer track that will contain the whole video
	 */
    private SeekableDemuxerTrack videoTrack;
    
    /**
     * MAP that will hold the audio metadata
     */
    private Map<String,Object> audioMeta;
    
    /**
     * List that holds the audio codecs information
     */
    private List<String> audioCodecs;
    
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance (Locale.ROOT));
    
    /**
     * Constructor, called from the main Parse process.
     * 
     * @param file - MP4 file from the directory.
     * @throws FileNotFoundException - if the {@link file} is not exist or cannot read
     * @throws IOException - if cannot read file
     * @throws Exception
     */
	public Mp4Inspector (final File file) throws FileNotFoundException, IOException, Exception {
		this.channel = NIOUtils.readableChannel (file);
		try {
			this.demuxer = MP4Demuxer.createRawMP4Demuxer (this.channel);
			this.videoTrack = (SeekableDemuxerTrack) this.demuxer.getVideoTrack ();
		} finally {
			// The checks read only the parsed header, so the file is closed once it is parsed.
			this.channel.close ();
		}
		audioMeta= new HashMap<String,Object>();
		audioCodecs = new ArrayList<String> ();
	}
	
	/**
	 * Method that will check if the MP4 is within the resolution limit or not.
	 * 
	 * @return {@code boolean} - {@code true} if it is within the limit, {@code false} otherwise.
	 */
	public final boolean isWithinResolutionLimit () {
		if (this.videoTrack.getMeta ().getVideoCodecMeta ().getSize ().getHeight () <= 720
				&& this.videoTrack.getMeta ().getVideoCodecMeta ().getSize ().getWidth () <= 1280) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method that will check if the MP4 has a frame rate of at most 30.
	 * 
	 * @return {@code boolean} - {@code true} if frame rate is <= 30, {@code false} otherwise.
	 */
	public final boolean isFrameRateAtMost30 () {
		Double frameRate = Double.parseDouble (decimalFormat.format (
				this.videoTrack.getMeta ().getTotalFrames () / this.videoTrack.getMeta ().getTotalDuration ())); //fps
		
		if (frameRate <= 30.0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method that will check if the MP4 is a progressive video or not.
	 * 
	 * @return {@code boolean} - {@code true} it is a progressive video, {@code false} otherwise.
	 */
	public final boolean isProgressive () {
		if (! this.videoTrack.getMeta ().getVideoCodecMeta ().isInterlaced ()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method that will check if a metadata was added to the mp4.
	 * 
	 * moov atom is the metadata for an MP4 file and we need it for streaming.
	 *
	 * @return {@code boolean} - {@code true} if it has a moov atom, {@code false} otherwise.
	 */
	public final boolean hasMoovAtom () {
		if ("moov".equals (this.demuxer.getMovie ().getHeader ().getFourcc ())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method that will check if the audio sample rate is valid or not.
	 * 
	 * @return {@code boolean} - {@code true} if the sample rate is at most 48000, {@code false} otherwise
	 */
	public final boolean isAudioSampleRateValid () {
		if (!(audioMeta.isEmpty ()) && audioMeta != null) {
			if (Integer.parseInt (audioMeta.get ("frequency").toString ()) <= 48000) {
				return true;
			}
		} else { //No Audio sample rate or no audio; 
			return true;
		}		
		return false;
	}

	/**
	 * Method to collect and extract the audio information
	 */
	public final void collectAudioInfo () {
		if (demuxer.getAudioTracks ().isEmpty ()) { //If there is no audio track at all, add NOAUDIOTRACK
			audioCodecs.add ("NOAUDIOTRACK"); 
		}
		for (DemuxerTrack track : demuxer.getAudioTracks ()) {
			audioMeta.put ("frequency", track.getMeta ().getAudioCodecMeta ().getSampleRate ());
			if(track.getMeta ().getCodec () != null ) {
				audioCodecs.add (track.getMeta ().getCodec ().toString ());
			}else {
				//If no codec metadata in audio
				audioCodecs.add ("");
			}
		}
	}


	/**
	 * Method that will check if the MP4 uses H.264 video, with AAC audio or no audio track.
	 * collectAudioInfo must have been called first.
	 *
	 * @return {@code boolean} - {@code true} if the codecs are supported, {@code false} otherwise.
	 */
	public final boolean hasSupportedCodec () {
		if (this.videoTrack.getMeta ().getCodec () != Codec.H264) {
			return false;
		}
		for (String codec : audioCodecs) {
			if (!"NOAUDIOTRACK".equals (codec) && !Codec.AAC.toString ().equals (codec)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Method that will check if the MP4 is missing audio or not
	 * 
	 * @return {@code boolean} - {@code true} if audio is missing, {@code false} otherwise.
	 * 
	 * @throws FileNotFoundException - if the {@link SeekableByteChannel} is not found
	 * @throws IOException           - if there is an issue with byte channel in the file.
	 */
	public final boolean isAudioMissing () throws FileNotFoundException, IOException {
		//Audio is only validated when the video codec is H.264
		if(videoTrack.getMeta ().getCodec ()!= null && videoTrack.getMeta ().getCodec () == Codec.H264) {
			if(audioCodecs.contains ("NOAUDIOTRACK")) { //No audio track in video, then fail
				return true;
			} else if(!audioCodecs.contains ("") && (audioCodecs.isEmpty () || audioCodecs.contains ("" ))){
				return true;
			} else {
				return false;
			}
		}else {
			return false;
		}
	}
}
