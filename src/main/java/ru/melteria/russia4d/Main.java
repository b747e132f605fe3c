package ru.melteria.russia4d;

import com.ideaworks3d.marmalade.LoaderActivity;

/*
 Main Android loader activity
 */
public class Main extends LoaderActivity
{
}
