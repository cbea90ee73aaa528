package test.dyn;
public class Bad {
 int x = "s";
}
