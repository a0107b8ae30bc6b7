package oceans4;

//Four bubbles that rise together
public class BubbleGroup
{
	int [] x = new int[4];			//Left of each bubble
	int [] y = new int[4];			//Top of each bubble
	int [] state = new int[4];		//0 = gone, else the globe frame + 1
}
