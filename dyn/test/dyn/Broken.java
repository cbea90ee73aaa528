package test.dyn;
public class Broken
{
	int x = "text";
}
