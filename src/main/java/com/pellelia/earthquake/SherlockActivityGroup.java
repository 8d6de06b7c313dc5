/*
 * Creates one ActionBarSherlock delegate on first use and forwards the activity's lifecycle, title
 * and configuration changes to it. The platform's options menu callbacks are final here and go
 * through the delegate. The delegate calls back onCreatePanelMenu, onPreparePanel and
 * onMenuItemSelected, which pass only the options panel on to the overloads that take the
 * library's Menu and MenuItem; subclasses override those overloads.
 */
package com.pellelia.earthquake;

import android.app.ActivityGroup;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * An ActivityGroup with the ActionBarSherlock action bar: the platform's menu callbacks are
 * handed to ActionBarSherlock, which calls back with its own Menu and MenuItem types.
 */
@SuppressWarnings("deprecation")
public abstract class SherlockActivityGroup extends ActivityGroup implements ActionBarSherlock.OnCreatePanelMenuListener,
		ActionBarSherlock.OnPreparePanelListener, ActionBarSherlock.OnMenuItemSelectedListener
{
	/**
	 * getSherlock creates this on first use, so every method reaches the same delegate whichever
	 * of them runs first.
	 */
	private ActionBarSherlock sherlock;
	
	protected final ActionBarSherlock getSherlock()
	{
		if(sherlock == null)
			sherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		return sherlock;
	}
	
	public ActionBar getSupportActionBar()
	{
		return getSherlock().getActionBar();
	}
	
	public MenuInflater getSupportMenuInflater()
	{
		return getSherlock().getMenuInflater();
	}
	
	/**
	 * The layout goes to the delegate instead of the platform, so the delegate decides how the
	 * window's content is set.
	 */
	@Override
	public void setContentView(int layoutResId)
	{
		getSherlock().setContentView(layoutResId);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		getSherlock().dispatchConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		getSherlock().dispatchPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getSherlock().dispatchPostResume();
	}
	
	@Override
	protected void onPause()
	{
		getSherlock().dispatchPause();
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		getSherlock().dispatchStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		getSherlock().dispatchDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		getSherlock().dispatchTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}
	
	/**
	 * There is no super call, so the delegate alone rebuilds the menu.
	 */
	@Override
	public void invalidateOptionsMenu()
	{
		getSherlock().dispatchInvalidateOptionsMenu();
	}
	
	/**
	 * These are final so subclasses can't work with the platform menu objects; they override the
	 * library-typed overloads below instead.
	 */
	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		return getSherlock().dispatchCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		return getSherlock().dispatchPrepareOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		return getSherlock().dispatchOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu)
	{
		// Only the options panel is handled; any other feature gets false.
		if(featureId == Window.FEATURE_OPTIONS_PANEL)
			return onCreateOptionsMenu(menu);
		return false;
	}
	
	/**
	 * By default the menu stays empty but is still shown; subclasses inflate theirs with
	 * getSupportMenuInflater.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu)
	{
		if(featureId == Window.FEATURE_OPTIONS_PANEL)
			return onPrepareOptionsMenu(menu);
		return false;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if(featureId == Window.FEATURE_OPTIONS_PANEL)
			return onOptionsItemSelected(item);
		return false;
	}
	
	/**
	 * Returns false by default, so an item no subclass handles stays unconsumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}
}
