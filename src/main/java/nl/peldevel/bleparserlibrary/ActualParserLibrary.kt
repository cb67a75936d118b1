package nl.peldevel.bleparserlibrary
