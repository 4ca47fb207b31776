/**
 * Mutable int holder that lets a callee hand back a second result.
 */
class Int
{
  public Int(int pvalue) { value = pvalue; }
  
  int value;
}
