/*
 * Path that also records its moveTo and lineTo points in a serializable list, so the shape can be
 * rebuilt later with toPath.
 */
package com.mimero.smartvus3;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordedPath extends Path implements Serializable {

	public static class Point2 implements Serializable {
		Point2(float x, float y) {
			this.x = x;
			this.y = y;
		}
		float x;
		float y;
	}

	private ArrayList<Point2> points = new ArrayList<Point2>();


	public RecordedPath() {
	}

	/**
	 * Rebuilds a closed path from the recorded points, e.g. three points give a triangle; returns
	 * null when none are recorded.
	 */
	public Path toPath() {
		if (points.size() == 0) return null;

		Path retVal = new Path();
		retVal.moveTo(points.get(0).x, points.get(0).y);
		for (int i = 1; i < points.size(); i++) {
			retVal.lineTo(points.get(i).x, points.get(i).y);
		}
		retVal.close();
		return retVal;
	}

	public ArrayList<Point2> getPoints() {
		return points;
	}

	public void addPoints(ArrayList<Point2> resampledPoints) {
		points.addAll(resampledPoints);
	}

	public void lineTo(float x, float y) {
		super.lineTo(x, y);

		Point2 p = new Point2(x, y);
		points.add(p);
	}

	/**
	 * Clears earlier points, so only the latest subpath is recorded.
	 */
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		points.clear();
		Point2 p = new Point2(x, y);
		points.add(p);
	}

	public void reset() {
		super.reset();
		points.clear();
	}

	/**
	 * Copies geometry only; the points list keeps its previous contents.
	 */
	public void set(Path src) {
		super.set(src);
	}

}
