[playlist]
File1={base}/stream
Title1=Stand-in Harbour Radio
Length1=-1
NumberOfEntries=1
Version=2
