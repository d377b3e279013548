/*
 * Question with a title, a description and a mutable isExpanded flag that starts false.
 */
package com.welderix.appifix.models

import java.io.Serializable

class Question(val title:String,val description:String):Serializable {
    var isExpanded:Boolean = false
}
