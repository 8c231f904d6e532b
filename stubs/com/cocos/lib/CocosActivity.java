// Stand-in for the Cocos engine's activity: the engine (its renderer and script runtime) is not
// part of this project. Here it is a plain Activity that hands itself to CocosHelper.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosHelper.init(this);
    }
}
