/*
 * Shows one reviewed question with up to four answer choices, marking the correct choice and the
 * user's pick. The question object and the pick come in through the two-argument constructor or
 * the setters. onSaveInstanceState writes them to the saved state, and onCreate reads them back
 * when the system recreates the fragment, so both must be set before onCreateView runs.
 * onCreateView fills the layout from the question, then colors the correct choice and the picked
 * choice.
 */
package com.calmera.function;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmera.eemmww.R;
import com.bribera.domain.CalmeraPracticeManager;

public final class TestFragment extends Fragment {
	
	/**
	 * The user's chosen letter, "a" to "d"; any other value marks no choice.
	 */
	private String pick;
	/**
	 * Stored in the saved-state bundle as a Serializable.
	 */
	private CalmeraPracticeManager practiceManager;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the system recreates gets its question and pick back from the saved state.
		if (savedInstanceState != null) {
			practiceManager = (CalmeraPracticeManager) savedInstanceState.getSerializable("practiceManager");
			pick = savedInstanceState.getString("pick");
		}
	}//创建
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.activity_read_review, container, false);
		
		// The holder only groups the views looked up for this one inflation and is not attached to
		// the view.
		final ViewHolder holder = new ViewHolder();
		holder.text = (TextView)view.findViewById(R.id.tv_test_qus);
		holder.text1 = (TextView)view.findViewById(R.id.tv_test_answer1);
		holder.text2 = (TextView)view.findViewById(R.id.tv_test_answer2);
		holder.text3 = (TextView)view.findViewById(R.id.tv_test_answer3);
		holder.text4 = (TextView)view.findViewById(R.id.tv_test_answer4);
	
		holder.rl3 = (RelativeLayout)view.findViewById(R.id.rl_3);
		holder.rl4 = (RelativeLayout)view.findViewById(R.id.rl_4);
		
        holder.text.setText(practiceManager.getQue()); 
		holder.text1.setText(practiceManager.getAsw().getA());
		holder.text2.setText(practiceManager.getAsw().getB());
		holder.text3.setText(practiceManager.getAsw().getC());
		holder.text4.setText(practiceManager.getAsw().getD());
		// The count decides how many rows show: "3" reveals the third row, "4" reveals the third
		// and fourth, and any other value leaves both rows as the layout declares them.
		if(practiceManager.getNum().equals("3")){
			holder.rl3.setVisibility(View.VISIBLE);
		}else if(practiceManager.getNum().equals("4")){
			holder.rl3.setVisibility(View.VISIBLE);
			holder.rl4.setVisibility(View.VISIBLE);	
		}
			
		
		// The correct letter gets the right border and white text; a letter outside "a" to "d"
		// marks nothing.
		if(practiceManager.getAsw().getRight().equals("a"))
		{
		    holder.text1.setBackgroundResource(R.drawable.border_right);
			holder.text1.setTextColor(Color.WHITE);
		}else if(practiceManager.getAsw().getRight().equals("b"))
		{
		    holder.text2.setBackgroundResource(R.drawable.border_right);
		    holder.text2.setTextColor(Color.WHITE);
		}else if(practiceManager.getAsw().getRight().equals("c"))
		{
		    holder.text3.setBackgroundResource(R.drawable.border_right);
		    holder.text3.setTextColor(Color.WHITE);
		}else if(practiceManager.getAsw().getRight().equals("d"))
		{
		    holder.text4.setBackgroundResource(R.drawable.border_right);
		    holder.text4.setTextColor(Color.WHITE);
		}
		
		// The pick is styled after the correct answer, so when both name the same letter, for
		// example right "b" and pick "b", text2 ends up with the wrong border.
		if(pick.equals("a"))
		{
		    holder.text1.setBackgroundResource(R.drawable.border_wrong);
			holder.text1.setTextColor(Color.WHITE);
		}else if(pick.equals("b"))
		{
		    holder.text2.setBackgroundResource(R.drawable.border_wrong);
		    holder.text2.setTextColor(Color.WHITE);
		}else if(pick.equals("c"))
		{
		    holder.text3.setBackgroundResource(R.drawable.border_wrong);
		    holder.text3.setTextColor(Color.WHITE);
		}else if(pick.equals("d"))
		{
		    holder.text4.setBackgroundResource(R.drawable.border_wrong);
		    holder.text4.setTextColor(Color.WHITE);
		}
		
		
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads.
		outState.putSerializable("practiceManager", practiceManager);
		outState.putString("pick", pick);
	}
	
	/**
	 * Groups the views looked up from one inflated layout.
	 */
	private static class ViewHolder {
		TextView text;
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		RelativeLayout rl3;
		RelativeLayout rl4;
		
	}
		
	/**
	 * Used by the system when it recreates the fragment; onCreate then restores both values.
	 */
	public TestFragment() {
	}

	/**
	 * Used by the pager adapter, which passes one question and the pick at the same index.
	 */
	public TestFragment(CalmeraPracticeManager practiceManager,String pick) {
		this.practiceManager = practiceManager;
		this.pick = pick;
	}




	public String getPick() {
		return pick;
	}


	public void setPick(String pick) {
		this.pick = pick;
	}


	/**
	 * Returns the object set by the constructor or setSj.
	 */
	public CalmeraPracticeManager getSj() {
		return practiceManager;
	}


	public void setSj(CalmeraPracticeManager practiceManager) {
		this.practiceManager = practiceManager;
	}


}
