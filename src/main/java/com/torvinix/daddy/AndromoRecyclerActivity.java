/*
 * The adapter reads the subclass's names once. Binding turns each name into a full class name
 * stored in its holder and resolves the name's label, and a tap starts whichever name the holder
 * was last bound to.
 */
package com.torvinix.daddy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the activities named by getActivityClassNames as a grid. Each cell shows the activity's
 * manifest label and starts it when tapped.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	/**
	 * Names relative to the package, one per cell, in grid order; the array is read once, when the
	 * adapter is made.
	 */
	protected abstract String[] getActivityClassNames();

	final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		/**
		 * Set by onBindViewHolder, so it changes when the holder is recycled for another cell.
		 */
		String className;

		ItemHolder(View itemView)
		{
			super(itemView);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
			startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,className));
		}
	}

	final class ItemAdapter extends RecyclerView.Adapter<ItemHolder>
	{
		private final String[] classNames=getActivityClassNames();

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent,int viewType)
		{
			// The inflated layout's root must be a TextView, since binding casts itemView to one.
			return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item,parent,false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder,int position)
		{
			// Entries are relative to the package, like the names DashboardActivity matches.
			holder.className=getPackageName()+"."+classNames[position];
			// The bare relative name is the fallback label when the package manager knows no such
			// activity, e.g. an entry missing from the manifest.
			CharSequence label=classNames[position];
			try
			{
				PackageManager packageManager=getPackageManager();
				label=packageManager.getActivityInfo(new ComponentName(AndromoRecyclerActivity.this,holder.className),0).loadLabel(packageManager);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			((TextView)holder.itemView).setText(label);
		}

		@Override
		public int getItemCount()
		{
			return classNames.length;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		RecyclerView recyclerView=findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this,2));
		recyclerView.setAdapter(new ItemAdapter());
	}
}
