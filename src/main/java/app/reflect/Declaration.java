package app.reflect;

/** A type that declares members (what a Classifier is besides annotated). */
public interface Declaration {
}
