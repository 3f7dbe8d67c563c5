package cn.brilelix.eoa

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val copyrightValue = resources.getString(R.string.copyright, DelegatesExt.currentYear)
        val copyright = findViewById(R.id.copyright) as TextView
        copyright.text = copyrightValue


        val welcomeContainer = findViewById(R.id.activity_welcome)

        val alphaInAnim = AnimationUtils.loadAnimation(this, R.anim.alpha_in)
        alphaInAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                //跳转到主页面
                next()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        welcomeContainer.startAnimation(alphaInAnim)
    }

    fun next() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes the splash from the back stack once MainActivity has been started.
        finish()
    }
}
