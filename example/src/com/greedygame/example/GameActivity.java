/*
 * A minimal host screen. onCreate places an empty float unit view in a frame, installs the agent
 * with this activity as its listener and calls init. The agent then reports back through the
 * listener methods. onDownload lists the downloaded campaign's units, sends a custom event and
 * fills the float unit with the first float unit id. Every printed line carries the [example]
 * prefix.
 */
package com.greedygame.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.greedygame.android.adhead.FloatAdLayout;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.agent.IAgentListener;

import java.util.ArrayList;

/**
 * A game's first screen as a host writes it: installs the agent, starts it, and prints every
 * callback and, once the campaign is downloaded, where its units are.
 */
public class GameActivity extends Activity implements IAgentListener {

    private GreedyGameAgent mAgent;
    /**
     * Package-private so ExampleRun can poll its visibility and tap its first child.
     */
    FloatAdLayout mFloatUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        mFloatUnit = new FloatAdLayout(this);
        screen.addView(mFloatUnit);
        setContentView(screen);
        // The activity serves as both the context and the listener.
        mAgent = GreedyGameAgent.install(this, this);
        mAgent.init();
    }

    @Override
    public void onProgress(float p) {
        print("onProgress " + p);
    }

    @Override
    public void onInit(GreedyGameAgent.OnInitEvent onInitEvent) {
        print("onInit " + onInitEvent);
    }

    @Override
    public void onDownload() {
        print("onDownload, active campaign " + mAgent.activeCampaign());
        // Each id returned by getAdUnits is looked up again, which shows what the active campaign
        // holds for it.
        for (String unitId : mAgent.getAdUnits()) {
            print("getActiveUnitById(" + unitId + ") = " + mAgent.getActiveUnitById(unitId));
        }
        for (String name : mAgent.getNativeUnitNames()) {
            print("getActiveUnitByName(" + name + ") = " + mAgent.getActiveUnitByName(name));
        }
        mAgent.onCustomEvent("level_start");
        // Takes the first float unit id, so the campaign must hold at least one, and an empty
        // array throws ArrayIndexOutOfBoundsException here.
        mFloatUnit.fetchFloatUnit(mAgent.getFloatUnits()[0]);
        print("float unit " + mAgent.getFloatUnits()[0] + " shown: " + mFloatUnit.isShown());
    }

    @Override
    public void onError() {
        print("onError");
    }

    @Override
    public void onPermissionsUnavailable(ArrayList<String> permissions) {
        print("onPermissionsUnavailable " + permissions);
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
