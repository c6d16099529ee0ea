/*
 * Holds a semantic type name with three lists of alternative names, feature classes and feature
 * codes. The add methods keep each list free of duplicates, ignore null values and skip entries
 * already present.
 */
package oracle.schema.analysis.semanticTypes;

import java.util.ArrayList;

public class SemanticTypeEntry {

	private String name;
	private ArrayList<String> altName;
	private ArrayList<String> featureClass;
	private ArrayList<String> featureCode;

	public SemanticTypeEntry(String name) {
		this.name = name;
		altName = new ArrayList<String>();
		featureClass = new ArrayList<String>();
		featureCode = new ArrayList<String>();
	}

	/**
	 * Null arguments are ignored, so any of the lists may start empty.
	 */
	public SemanticTypeEntry(String name, String altName, String featureClass,
			String featureCode) {
		this(name);
		this.addAltName(altName);
		this.addFeatureClass(featureClass);
		this.addFeatureCode(featureCode);
	}

	public void addAltName(ArrayList<String> altNames) {
		if (this.altName == null || altNames == null)
			return;
		for (String altName : altNames) {
			addAltName(altName);
		}
	}

	/**
	 * Comma-separated input is split and each piece added recursively, so "a,b,a" adds a and b
	 * once each; pieces are not trimmed, so "a, b" stores " b".
	 */
	public void addAltName(String altName) {
		if (altName == null)
			return;
		if (altName.contains(",")) {
			String[] ss = altName.split(",");
			for (String n : ss)
				addAltName(n);
		} else if (!this.altName.contains(altName)) {
			this.altName.add(altName);
		}
	}

	public void addFeatureClass(ArrayList<String> featureClasses) {
		if (featureClasses == null)
			return;
		for (String featureClass : featureClasses) {
			addFeatureClass(featureClass);
		}
	}

	public void addFeatureClass(String featureClass) {
		if (this.featureClass == null || featureClass == null)
			return;
		if (!this.featureClass.contains(featureClass))
			this.featureClass.add(featureClass);
	}

	public void addFeatureCode(ArrayList<String> featureCodes) {
		if (this.featureCode == null)
			return;
		for (String featureCode : featureCodes) {
			addFeatureCode(featureCode);
		}
	}

	public void addFeatureCode(String featureCode) {
		if (this.featureCode == null || featureCode == null)
			return;
		if (!this.featureCode.contains(featureCode))
			this.featureCode.add(featureCode);
	}

	public String getName() {
		return name;
	}

	/**
	 * Getters return the live lists, so callers' changes show up in the entry.
	 */
	public ArrayList<String> getAltName() {
		return altName;
	}

	public ArrayList<String> getFeatureClass() {
		return featureClass;
	}

	public ArrayList<String> getFeatureCode() {
		return featureCode;
	}

}
