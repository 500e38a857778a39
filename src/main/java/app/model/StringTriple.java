/*
 * Plain mutable holder of three strings set by the constructor.
 */
package app.model;

public class StringTriple {
  public String first,second, third;
  public StringTriple(String first, String second, String third){
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
