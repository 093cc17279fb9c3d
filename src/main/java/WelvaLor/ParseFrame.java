package WelvaLor;

/** One open level of a NestingStack: its kind (0 or 1), its parse state and its item count. */
class ParseFrame
{
  final int type;
  int state;
  int count;

  ParseFrame(int type)
  {
    this.type = type;
  }
}
