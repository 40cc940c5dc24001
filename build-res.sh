set -e
mkdir -p target/r target/test-classes
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk -J target/r
javac -d target/classes target/r/R.java
unzip -p "$1"/io/reactivex/rxandroid/1.2.1/rxandroid-1.2.1.aar classes.jar | (cd target/classes && jar x)
unzip -p "$1"/androidx/test/monitor/1.8.0/monitor-1.8.0.aar classes.jar | (cd target/test-classes && jar x)
