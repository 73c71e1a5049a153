/*
 * Activity kind adding no fields; toString wraps the inherited description in an ActivitySpeech
 * label.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.activity;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractActivity;

public class ActivitySpeech extends AbstractActivity {

    @Override
    public String toString() {
        return "ActivitySpeech{" + super.toString() + '}';
    }
}
