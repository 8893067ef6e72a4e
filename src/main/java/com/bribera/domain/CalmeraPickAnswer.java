/*
 * Pairs a list of picked strings with CalmeraPracticeManager entries to review; the setters keep
 * the caller's own list objects, so later changes to those lists show through the getters.
 */
package com.bribera.domain;

import java.util.List;

public class CalmeraPickAnswer {

	private List<String> pick;
	private List<CalmeraPracticeManager> review;

	public List<String> getPick() {
		return pick;
	}

	public void setPick(List<String> pick) {
		this.pick = pick;
	}

	public List<CalmeraPracticeManager> getReview() {
		return review;
	}

	public void setReview(List<CalmeraPracticeManager> review) {
		this.review = review;
	}
}
