// Stand-in for Firebase App Indexing's Indexable (Firebase is not served here); the project
// uses it as a type only.
package com.google.firebase.appindexing;

public interface Indexable {
}
