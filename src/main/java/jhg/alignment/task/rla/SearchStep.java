package jhg.alignment.task.rla;

public enum SearchStep
{
	RIGHT,UP,LEFT,DOWN;
	
	//	Step k of a square spiral: runs of 1,1,2,2,3,3,... steps
	//	in the order right, up, left, down.
	public static SearchStep of(int k)
	{
		// n is the spiral ring index: ring n begins at step k0=2n(2n+1), e.g. ring 1 begins at
		// step 6.
		int n = (int)Math.floor(Math.sqrt(0.0625+0.25*k)-0.25);
		int n2 = 2*n;
		int k0 = n2*(n2+1);
		int r = k-k0;
		if (r < n2+1)
			return RIGHT;
		if (r < 2*n2+2)
			return UP;
		if (r < 3*n2+4)
			return LEFT;
		return DOWN;
	}
	
	/**
	 * Net x offset after k spiral steps, found by replaying every step, so the cost grows with k.
	 */
	public static int x(int k)
	{
		int x = 0;
		for (int i=0; i<k; i++)
		{
			switch (of(i))
			{
				case RIGHT:	x++;	break;
				case LEFT:	x--;	break;
				
				default:
					break;
			}
		}
		return x;
	}
	
	/**
	 * Net y offset after k spiral steps, replaying every step as in x.
	 */
	public static int y(int k)
	{
		int y = 0;
		for (int i=0; i<k; i++)
		{
			switch (of(i))
			{
				case UP:	y++;	break;
				case DOWN:	y--;	break;
				
				default:
					break;
			}
		}
		return y;
	}
}
