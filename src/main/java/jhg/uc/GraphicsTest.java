/*
 * Shows two five-image sequences side by side in a borderless 3840 by 1080 frame, the left one
 * drawn from x 0 and the right one from x 1920. The Load button asks LoadDialog for one parameter
 * set per side and fills the leftImage and rightImage arrays from PNG files that those flags
 * select. The four arrow buttons then step each side's current index. Every click handler changes
 * the shared fields, calls setButtonStates and repaints, and MyPanel.paintComponent reads the same
 * fields to draw. All of this runs on the Swing event thread, which main enters through
 * invokeLater.
 */
package jhg.uc;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GraphicsTest extends JFrame
{
	private LoadDialog loadDialog;
	
	private JButton exitButton;
	private JButton loadButton;
	private JButton leftBackButton;
	private JButton leftForwardButton;
	private JButton rightBackButton;
	private JButton rightForwardButton;
	
	/**
	 * Draws each side's current image at its fixed offset. An index of -1 or a null slot draws
	 * nothing for that side, so the panel shows only buttons before the first load.
	 */
	class MyPanel extends JPanel
	{
		@Override
		protected void paintComponent(Graphics g) 
		{
			super.paintComponent(g);
			
			if (leftImage != null && leftCurrentImage >= 0)
			{
				BufferedImage bi = leftImage[leftCurrentImage];
				if (bi != null)
				{
					g.drawImage(bi, 0, 0, null);
				}
			}

			if (rightImage != null && rightCurrentImage >= 0)
			{
				BufferedImage bi = rightImage[rightCurrentImage];
				if (bi != null)
				{
					g.drawImage(bi, 1920, 0, null);
				}
			}
		}
	}
	
	private MyPanel panel;
	
	private BufferedImage [] leftImage = null;
	private BufferedImage [] rightImage = null;
	/**
	 * An index of -1 means nothing has been loaded on that side. loadButtonClick sets both indices
	 * to 0, and the enabled state of the arrow buttons keeps them within 0 to 4.
	 */
	private int leftCurrentImage = -1;
	private int rightCurrentImage = -1;
	
	private GraphicsTest()
	{
		leftImage = new BufferedImage [5];
		rightImage = new BufferedImage [5];
		loadDialog = new LoadDialog();
	}

	public static void main(String[] args) 
	{
		// Builds and shows the frame on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
				GraphicsTest gt = new GraphicsTest();
				gt.setTitle("GraphicsTest");
				gt.createUI();
				gt.setVisible(true);
		    }
		});
	}

	protected void createUI() 
	{
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// setUndecorated must run before the frame becomes displayable, which is why main calls
		// createUI before setVisible.
		setUndecorated(true);
		
		// With a null layout every button gets explicit bounds at y = gap. Each x is the previous
		// button's x plus the gap and a button width.
		int gap = 5;
		
		exitButton = new JButton("Exit");
		Dimension exitButtonSize = exitButton.getPreferredSize();
		int xExitButton = gap;
		
		loadButton = new JButton("Load");
		Dimension loadButtonSize = loadButton.getPreferredSize();
		int xLoadButton = xExitButton + gap + exitButtonSize.width;
		
		leftBackButton = new JButton("<L");
		Dimension leftBackButtonSize = leftBackButton.getPreferredSize();
		int xLeftBackButton = xLoadButton + gap + loadButtonSize.width;
		
		leftForwardButton = new JButton("L>");
		Dimension leftForwardButtonSize = leftForwardButton.getPreferredSize();
		int xLeftForwardButton = xLeftBackButton + gap + leftForwardButtonSize.width;
		
		rightBackButton = new JButton("<R");
		Dimension rightBackButtonSize = rightBackButton.getPreferredSize();
		int xRightBackButton = xLeftForwardButton + gap + rightBackButtonSize.width;
		
		rightForwardButton = new JButton("R>");
		Dimension rightForwardButtonSize = rightForwardButton.getPreferredSize();
		int xRightForwardButton = xRightBackButton + gap + rightForwardButtonSize.width;
		
		exitButton.setBounds(xExitButton, gap, exitButtonSize.width, exitButtonSize.height);
		loadButton.setBounds(xLoadButton, gap, loadButtonSize.width, loadButtonSize.height);
		leftBackButton.setBounds(xLeftBackButton, gap, leftBackButtonSize.width, leftBackButtonSize.height);
		leftForwardButton.setBounds(xLeftForwardButton, gap, leftForwardButtonSize.width, leftForwardButtonSize.height);
		rightBackButton.setBounds(xRightBackButton, gap, rightBackButtonSize.width, rightBackButtonSize.height);
		rightForwardButton.setBounds(xRightForwardButton, gap, rightForwardButtonSize.width, rightForwardButtonSize.height);
		
		setSize(3840, 1080);

		exitButton.addActionListener(e -> System.exit(0));
		loadButton.addActionListener(e -> loadButtonClick());
		leftBackButton.addActionListener(e -> leftBackButtonClick());
		leftForwardButton.addActionListener(e -> leftForwardButtonClick());
		rightBackButton.addActionListener(e -> rightBackButtonClick());
		rightForwardButton.addActionListener(e -> rightForwardButtonClick());
		
		panel = new MyPanel();
		panel.setLayout(null);
		panel.add(exitButton);
		panel.add(loadButton);
		panel.add(leftBackButton);
		panel.add(leftForwardButton);
		panel.add(rightBackButton);
		panel.add(rightForwardButton);
		
		add(panel);
		
		// Both indices are still -1 here, so this disables all four arrow buttons until a load
		// succeeds.
		setButtonStates();
	}
	
	private void setButtonStates()
	{
		// After a load the index is 0, which disables back and, since 0 < 5 - 1, enables forward.
		// At index 4 forward turns off.
		leftBackButton.setEnabled(leftCurrentImage > 0);
		leftForwardButton.setEnabled(leftCurrentImage >= 0 && leftCurrentImage < leftImage.length - 1);
		
		rightBackButton.setEnabled(rightCurrentImage > 0);
		rightForwardButton.setEnabled(rightCurrentImage >= 0 && rightCurrentImage < rightImage.length - 1);
	}
	
	private void loadButtonClick()
	{
		// A false return leaves images, indices and buttons unchanged.
		if (!loadDialog.showModalDialog(this))
		{
			return;
		}
		
		// load fills the passed array in place, so the left and right fields receive the images
		// without being reassigned.
		load(loadDialog.left(), leftImage);
		load(loadDialog.right(), rightImage);
		
		leftCurrentImage = 0;
		rightCurrentImage = 0;
		
		setButtonStates();
		
		panel.repaint();
	}
	
	/**
	 * Picks a test directory from the zemax and testPattern flags and one of four letter sets from
	 * the decimate and noise flags. It then reads the five PNGs, one letter each, into image[0] to
	 * image[4].
	 */
	private void load(LoadDialog.Parameters parameters, BufferedImage [] image)
	{
		boolean decimate = parameters.decimate();
		boolean noise = parameters.noise();
		boolean testPattern = parameters.testPattern();
		boolean zemax = parameters.zemax();
		
		String test = null;
		if (zemax)
		{
			if (testPattern)
			{
				test = "Test107";
			}
			else
			{
				test = "Test105";
			}
		}
		else
		{
			if (testPattern)
			{
				test = "Test106";
			}
			else
			{
				test = "Test104";
			}
		}
		
		String path = "C:/Users/analyst/Documents/Data/" + test + "/" + test + "_";
		
		String [] noNoise05 = {"A", "B", "C", "D", "E"};
		String [] noise05 = {"F", "G", "H", "I", "J"};
		String [] noNoise07 = {"K", "L", "M", "N", "O"};
		String [] noise07 = {"P", "Q", "R", "S", "T"};
		
		String [] file = null;
		if (decimate)
		{
			if (noise)
			{
				file = noise07;
			}
			else 
			{
				file = noNoise07;
			}
		}
		else
		{
			if (noise)
			{
				file = noise05;
			}
			else
			{
				file = noNoise05;
			}
		}
		
		// Any read failure prints a message and ends the program. ImageIO.read returns null for a
		// file that no reader accepts, and paintComponent skips such a slot.
		try
		{
			for (int i = 0; i < 5; i++)
			{
				String fileName = path + file[i] + ".png";
				image[i] = ImageIO.read(new File(fileName));
			}
		}
		catch (IOException ex)
		{
			System.out.println("Failed to load image");
			System.exit(0);
		}
	}
	
	private void leftForwardButtonClick()
	{
		// There is no bounds check here. setButtonStates disables this button at the last index,
		// and that keeps the index in range.
		leftCurrentImage++;
		setButtonStates();
		panel.repaint();
	}
	
	private void leftBackButtonClick()
	{
		leftCurrentImage--;
		setButtonStates();
		panel.repaint();
	}
	
	private void rightForwardButtonClick()
	{
		rightCurrentImage++;
		setButtonStates();
		panel.repaint();
	}
	
	private void rightBackButtonClick()
	{
		rightCurrentImage--;
		setButtonStates();
		panel.repaint();
	}
}
