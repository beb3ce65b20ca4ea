package ru.selnevik.offconverter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A part of a converted file, as getPart returns it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FilePart {

	/** 0: data returned, 1: nothing left to read, 2: in progress, 3: error */
	private byte status;
	private String error;
	private byte[] data;
	private int size;

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
