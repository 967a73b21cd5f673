package com.sylemex.main.view.orbot;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.browser.ui.databinding.ViewOrbotBinding;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import info.guardianproject.netcipher.proxy.StatusCallback;

import kotlin.jvm.internal.Intrinsics;

import nu.draranor.inbrowser.R;

/**
 * <p>UI for displaying orbot service status to the user.</p>
 */
public final class OrbotView extends ConstraintLayout implements StatusCallback {

    public static final int INITIAL_STATE = 0;

    /**
     * View binding for {@link OrbotView} for view interaction.
     */
    public ViewOrbotBinding binding;

    /**
     * Inflates view_orbot into this view. Each status callback then overwrites the same text, so
     * the latest status is what the user sees.
     */
    public OrbotView(Context context, AttributeSet attributesSet) {
        super(context, attributesSet);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attributesSet, "attributesSet");

        // With this view as root, inflate attaches the layout and returns the root. The cast works
        // because OrbotView is itself a ConstraintLayout.
        View view = ViewGroup.inflate(getContext(), R.layout.view_orbot, this);
        ConstraintLayout layout = (ConstraintLayout) view;
        TextView statusTextView = (TextView) view.findViewById(R.id.orbotStatusTextView);
        // Fail at construction, naming the missing ID, rather than with a null reference in a
        // later status callback.
        if (statusTextView == null) {
            String resourceName = view.getResources().getResourceName(R.id.orbotStatusTextView);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        binding = new ViewOrbotBinding(layout, layout, statusTextView);
    }

    @Override
    public void onNotYetInstalled() {
        // Each callback rewrites the single status text, so status events can arrive in any order.
        binding.orbotStatusTextView.setText(getContext().getString(R.string.orbot_status_app_not_installed));
    }

    @Override
    public void onDisabled() {
        binding.orbotStatusTextView.setText(getContext().getString(R.string.stopped));
    }

    @Override
    public void onStatusTimeout() {
        binding.orbotStatusTextView.setText(getContext().getString(R.string.orbot_status_timed_out));
    }

    @Override
    public void onStarting() {
        binding.orbotStatusTextView.setText(getContext().getString(R.string.starting));
    }

    @Override
    public void onEnabled(Intent statusIntent) {
        binding.orbotStatusTextView.setText(getContext().getString(R.string.started));
    }

    @Override
    public void onStopping() {
        binding.orbotStatusTextView.setText(getContext().getString(R.string.stopping));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // onFinishInflate runs only for views inflated from XML. An OrbotView built in code never
        // subscribes and never updates its text.
        OrbotHelper.get(getContext()).addStatusCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        OrbotHelper.get(getContext()).removeStatusCallback(this);
        super.onDetachedFromWindow();
    }
}
