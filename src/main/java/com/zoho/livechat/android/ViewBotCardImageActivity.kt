package com.zoho.livechat.android

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import images.loadImage

/**
 * Full-screen view of a bot card's image: extras "IMAGEURI" (the image), "IMAGEDNAME" (the sender, shown as title).
 */
class ViewBotCardImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        setContentView(imageView)
        title = intent.getStringExtra("IMAGEDNAME")
        loadImage(imageView, intent.getStringExtra("IMAGEURI"), 0f)
    }
}
