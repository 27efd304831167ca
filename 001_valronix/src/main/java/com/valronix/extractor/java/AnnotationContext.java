package com.valronix.extractor.java;

import com.valronix.util.trap.TrapWriter.Label;

/**
 * Where an annotation, or a value of one of its elements, is written: the label of its parent
 * (the annotated entity, an enclosing annotation or an array initializer) and, inside an array
 * initializer, its index. The label of an annotation is the same for every context with the same
 * place and annotation type.
 */
public class AnnotationContext {
  private final OnDemandExtractor onDemand;
  private final Label parent;
  /** The place of this context: its parent label and the element or index it stands for. */
  private final String place;
  private final int index;

  public AnnotationContext(OnDemandExtractor onDemand, Label parent) {
    this(onDemand, parent, parent.toString(), 0);
  }

  private AnnotationContext(OnDemandExtractor onDemand, Label parent, String place, int index) {
    this.onDemand = onDemand;
    this.parent = parent;
    this.place = place;
    this.index = index;
  }

  /** The label of the element values written in this context. */
  public Label parent() {
    return parent;
  }

  /** The index of the next value in an array initializer. */
  public int index() {
    return index;
  }

  /** The label of the annotation of type {@code annotationType} in this context. */
  public Label annotationKey(Label annotationType) {
    return onDemand.getAnnotationLabel(place + "[" + index + "]@" + annotationType);
  }

  /** The context of the value of element {@code method} of this context's annotation. */
  public AnnotationContext parameterContext(Label annotationType, Label method) {
    Label annotation = annotationKey(annotationType);
    return new AnnotationContext(onDemand, annotation, annotation + "." + method, 0);
  }

  /** The label of the array initializer written in this context. */
  public Label arrayKey() {
    return onDemand.getAnnotationLabel(place + "[" + index + "]{}");
  }

  /** The context of the first value of the array initializer {@code array}. */
  public AnnotationContext arrayContext(Label array) {
    return new AnnotationContext(onDemand, array, array.toString(), 0);
  }

  /** The context of the next value of the same array initializer. */
  public AnnotationContext nextArrayContext() {
    return new AnnotationContext(onDemand, parent, place, index + 1);
  }
}
