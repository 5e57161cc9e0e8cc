#!/usr/bin/env bash
# Usage (after `mvn -B -o compile`): tools/javacheck.sh [grep-pattern]
# Compiles ALL Java sources of src/main/java and stubs/java with javac, ignoring excluded-sources.txt, against
# target/classes (which holds the compiled Kotlin of the build) and prints the error counts per file (filtered by
# the pattern): what an excluded Java file still lacks while files it depends on are excluded too.
set -u
cd "$(dirname "$0")/.."
M2=${M2:-$HOME/.m2/repository}
cp=/tmp/javacheck-cp-$$.txt; out=/tmp/javacheck-$$.log; files=/tmp/javacheck-files-$$.txt
mvn -B -o -q dependency:build-classpath -Dmdep.outputFile=$cp >/dev/null 2>&1
find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null > $files
javac -nowarn -Xmaxerrs 100000 -proc:none -d /tmp/javacheck-out-$$ \
  -cp "target/classes:$M2/androidx/annotation/annotation-jvm/1.8.1/annotation-jvm-1.8.1.jar:$(cat $cp):$M2/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar" \
  @$files > $out 2>&1
grep -E '^src/.*error:' $out | sed 's/:[0-9]*: error:/ :/' | grep -E "${1:-.}" | sort | uniq -c | sort -rn | head -100
echo "full log: $out"
