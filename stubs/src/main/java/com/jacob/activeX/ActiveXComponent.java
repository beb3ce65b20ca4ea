/*
 * Stand-in for JACOB's ActiveXComponent, used on every system but Windows: it creates the stand-in's
 * Word, Excel and PowerPoint (see Dispatch) when the system property stubs.office is true, and fails
 * as COM does for a program id that isn't registered otherwise.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

public class ActiveXComponent extends Dispatch {

	public ActiveXComponent(String programId) {
		super(new File[1]);
		if (!Boolean.getBoolean("stubs.office") || !programId.matches("(Word|Excel|PowerPoint)\\.Application")) {
			throw new IllegalStateException("Can't get object clsid from progid " + programId);
		}
	}

	public Variant invoke(String name, Variant[] args) {
		return Dispatch.call(this, name, (Object[]) args);
	}

	public Variant getProperty(String name) {
		return Dispatch.get(this, name);
	}

	public void setProperty(String name, Variant value) {
		Dispatch.put(this, name, value);
	}
}
