package com.jalretor.india.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The text view of the connection overlay's message. */
class FontTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
