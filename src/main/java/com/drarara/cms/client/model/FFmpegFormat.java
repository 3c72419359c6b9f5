package com.drarara.cms.client.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Media format returned by avinfo: the "format" object that ffprobe writes.
 */
@Data
public class FFmpegFormat {

	private String filename;
	@SerializedName("nb_streams")
	private int nbStreams;
	@SerializedName("format_name")
	private String formatName;
	@SerializedName("format_long_name")
	private String formatLongName;
	@SerializedName("start_time")
	private double startTime;
	private double duration;
	private long size;
	@SerializedName("bit_rate")
	private long bitRate;
}
