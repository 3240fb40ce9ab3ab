/*
 * An activity whose cn field holds the activity itself as a Context.
 */
package com.midatec.whatsappstickers

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

class Detalhes : AppCompatActivity() {
    var cn: Context = this;
}
