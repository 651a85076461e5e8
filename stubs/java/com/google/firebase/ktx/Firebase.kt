// Stand-in for Firebase's Kotlin entry object com.google.firebase.ktx.Firebase (see FirebaseApp):
// the receiver of the Firebase.messaging extension.
package com.google.firebase.ktx

object Firebase
