/*
 * A mutable holder whose fields, including coordinates and numeric readings, are all kept as text;
 * each setter stores the given value without parsing or validation, and each getter returns the
 * last stored value or null if it was never set. Callers that need numbers must parse the strings
 * themselves and handle null or malformed values.
 */
package com.jalravia.common;

public class TLGInfo {
	private String Type;
	private String UTCTime;
	/**
	 * Latitude and longitude stay strings here; no range or format check is applied.
	 */
	private String Lat;
	private String Lng;
	private String Speed;
	private String Direction;
	private String Distance;
	private String Voltage;
	private String CSQ;
	private String GPSNo;
	private String GPSSignal;
	private String GlonassSNo;
	private String GlonassSignal;

	public String getType() {
		return Type;
	}

	public void setType(String value) {
		Type = value;
	}

	public String getUTCTime() {
		return UTCTime;
	}

	public void setUTCTime(String value) {
		UTCTime = value;
	}

	public String getLat() {
		return Lat;
	}

	public void setLat(String value) {
		Lat = value;
	}

	public String getLng() {
		return Lng;
	}

	public void setLng(String value) {
		Lng = value;
	}

	public String getSpeed() {
		return Speed;
	}

	public void setSpeed(String value) {
		Speed = value;
	}

	public String getDirection() {
		return Direction;
	}

	public void setDirection(String value) {
		Direction = value;
	}

	public String getDistance() {
		return Distance;
	}

	public void setDistance(String value) {
		Distance = value;
	}

	public String getVoltage() {
		return Voltage;
	}

	public void setVoltage(String value) {
		Voltage = value;
	}

	public String getCSQ() {
		return CSQ;
	}

	public void setCSQ(String value) {
		CSQ = value;
	}

	public String getGPSNo() {
		return GPSNo;
	}

	public void setGPSNo(String value) {
		GPSNo = value;
	}

	public String getGPSSignal() {
		return GPSSignal;
	}

	public void setGPSSignal(String value) {
		GPSSignal = value;
	}

	public String getGlonassSNo() {
		return GlonassSNo;
	}

	public void setGlonassSNo(String value) {
		GlonassSNo = value;
	}

	public String getGlonassSignal() {
		return GlonassSignal;
	}

	public void setGlonassSignal(String value) {
		GlonassSignal = value;
	}
}
