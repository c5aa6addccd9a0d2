package com.telsara.telsara4

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity holds no player; audio runs in PlaybackService.
        setContent { TelsaRaApp() }
    }
}
